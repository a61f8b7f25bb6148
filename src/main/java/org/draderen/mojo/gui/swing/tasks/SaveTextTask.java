/*
 * Writes a string as UTF-8 to a new file, refusing to proceed if a file already exists at the
 * given path, then checks that the file exists after writing.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

public class SaveTextTask extends AbstractGUITask {

	private final String text;
	private final String exportFilePath;
	
	public SaveTextTask(String text, String exportFilePath, Logger log) {
		super("Saving data", "Success", "Data sucessfully saved !", log);
		this.text = text;
		this.exportFilePath = exportFilePath;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return false;
	}

	@Override
	public void task() throws Exception {
		
		log.info("Checking export path");
		Path path = Paths.get(exportFilePath);
		// Files.write with no options truncates an existing file, so this check is what keeps
		// existing data from being overwritten.
		if (Files.exists(path)) throw new Exception("File '" + path + "' already exists");
		
		log.info("Writing file");
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
		if (!Files.exists(path)) throw new Exception("Created file not found");
		
	}
	
}
