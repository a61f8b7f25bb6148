/*
 * Implements the picocli "version" command. call prints an ASCII-art banner read from the
 * classpath, followed by the version string from the CLI Version class. displayMessage is public
 * and static, so it can be used without running the command.
 */
package org.draderen.mojo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(description = "Display the version id", name = "version", mixinStandardHelpOptions = true, version = org.draderen.mojo.cli.Version.VERSION, showDefaultValues = true)
public class Version implements Callable<Void> {

    @Override
    public Void call() throws Exception {
        displayMessage();
        return null;
    }

    /**
     * Prints the mojo message information to the screen
     *
     * @throws IOException error loading message
     */
    public static void displayMessage() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The leading slash resolves the path from the classpath root rather than relative to this
        // class's package.
        try (InputStream is = Version.class.getResourceAsStream("/ascii-art/mojo.txt")) {
            int b;
            while ((b = is.read()) > -1)
                baos.write(b);
        }

        // Bytes are decoded only after the whole resource is read, so UTF-8 characters stay
        // intact.
        String art = new String(baos.toByteArray(), StandardCharsets.UTF_8);

        StringBuilder sb = new StringBuilder();
        sb.append(art);
        sb.append("\n\n\t");
        sb.append(org.draderen.mojo.cli.Version.VERSION);
        sb.append("\n\n");

        System.out.println(sb.toString());
    }

}
