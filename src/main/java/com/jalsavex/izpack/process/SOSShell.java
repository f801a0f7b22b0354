package com.jalsavex.izpack.process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a command as an argument list, without a shell, and collects both output streams whole.
 */
public class SOSShell {

    public static SOSCommandResult executeCommand(String... command) throws IOException, InterruptedException, TimeoutException {
        return executeCommand(0L, command);
    }

    /**
     * A timeout of 0 or less waits for the end of the process. Past the timeout the process is
     * killed and a TimeoutException is thrown.
     */
    public static SOSCommandResult executeCommand(long timeoutSeconds, String... command) throws IOException, InterruptedException,
            TimeoutException {
        Process process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
        // each stream is read by a thread of its own, so that neither pipe fills up and blocks
        Executor reader = r -> new Thread(r).start();
        CompletableFuture<String> stdOut = CompletableFuture.supplyAsync(() -> read(process.getInputStream()), reader);
        CompletableFuture<String> stdErr = CompletableFuture.supplyAsync(() -> read(process.getErrorStream()), reader);
        if (timeoutSeconds > 0) {
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new TimeoutException(String.format("%1$s: no response after %2$ds", command[0], timeoutSeconds));
            }
        } else {
            process.waitFor();
        }
        return new SOSCommandResult(process.exitValue(), stdOut.join(), stdErr.join());
    }

    private static String read(InputStream in) {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toString(Charset.defaultCharset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
