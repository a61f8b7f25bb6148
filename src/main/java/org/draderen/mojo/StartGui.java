/*
 * Implements the picocli "gui" command. call wires a log service whose listener echoes severe
 * records to standard error, and builds the app with a "Mojo" logger. It registers the log service
 * with the app, then gives the app and a "GUI" logger to the GUI before starting it with the
 * system clock. Any exception prints its stack trace and ends the process with exit status -1.
 */
package org.draderen.mojo;

import java.time.LocalDateTime;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.log.LogService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.log.LogServiceImpl;

import picocli.CommandLine;

/**
 * The "gui" command: starts the Swing GUI with its own log service and app.
 */
@CommandLine.Command(description = "Start GUI", name = "gui", mixinStandardHelpOptions = true, version = org.draderen.mojo.cli.Version.VERSION, showDefaultValues = true)
public class StartGui implements Callable<Void> {

    @CommandLine.Option(names = {"-gt", "--gui-type"}, paramLabel = "gui_type", description = "The implementation to use")
    private String guiType;

    @Override
    public Void call() throws Exception {
        try {
            final Supplier<LocalDateTime> clock = LocalDateTime::now;

            LogService logService = new LogServiceImpl();
            logService.addListener((LogRecord record) -> {

                // Levels are compared by their integer values, so SEVERE (1000) and anything
                // higher are printed, while WARNING (900) is not.
                if (record.getLevel().intValue() >= Level.SEVERE.intValue())
                System.err.println(logService.format(record));

            });

            Mojo mojo = new MojoApp(logService.getLogger("Mojo"));
            mojo.initLogService(logService);
            // The app and logger are set on GUI before start is called.
            GUI.setMojo(mojo);
            GUI.setLogger(logService.getLogger("GUI"));
            GUI.start(clock);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
        return null;
    }
}
