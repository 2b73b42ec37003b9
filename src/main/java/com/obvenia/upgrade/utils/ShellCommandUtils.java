/*
 * Runs one command line with "sh -c", waits for it to exit, and collects its exit code and its
 * standard output and error as UTF-8 text in a CommandResult. Standard error is read on a second
 * thread while the calling thread reads standard output, and both readers finish before the texts
 * are built.
 */
package com.obvenia.upgrade.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs a command line through the shell and waits for it.
 */
public class ShellCommandUtils {

    private ShellCommandUtils() {
    }

    /**
     * Exit code and both outputs of a command; result is -1 when it could not run.
     */
    public static class CommandResult {
        /**
         * Stays -1 when the process could not start or the wait for its exit was interrupted.
         */
        public int result = -1;
        public String successMsg;
        public String errorMsg;
    }

    public static CommandResult executeCommand(String command) {
        CommandResult commandResult = new CommandResult();
        try {
            // Passing the whole string to the shell lets it contain pipes, redirections and
            // several commands.
            Process process = new ProcessBuilder("sh", "-c", command).start();
            // Closing standard input at once means a command that reads input sees end of stream
            // instead of waiting.
            process.getOutputStream().close();
            final InputStream errorStream = process.getErrorStream();
            final ByteArrayOutputStream error = new ByteArrayOutputStream();
            // Reading standard error on its own thread keeps either pipe from filling and stalling
            // the process while standard output is drained here.
            Thread errorReader = new Thread(() -> copy(errorStream, error));
            errorReader.start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copy(process.getInputStream(), output);
            commandResult.result = process.waitFor();
            // Joining before the error text is built ensures the error buffer holds everything the
            // reader copied.
            errorReader.join();
            commandResult.successMsg = output.toString(StandardCharsets.UTF_8.name());
            commandResult.errorMsg = error.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            CommonLog.e(e);
            // On a start or read failure, result stays -1 and errorMsg carries the exception's
            // message.
            commandResult.errorMsg = e.getMessage();
        } catch (InterruptedException e) {
            CommonLog.e(e);
            // Restores the interrupt flag; result is still -1 if waitFor was the call interrupted,
            // and both texts stay null.
            Thread.currentThread().interrupt();
        }
        return commandResult;
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) {
        byte[] buffer = new byte[4096];
        try {
            // The loop stops at end of stream, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            CommonLog.e(e);
        }
    }
}
