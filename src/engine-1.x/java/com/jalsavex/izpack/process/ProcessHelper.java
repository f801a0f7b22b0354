/*
 * Base class for installer process steps: a subclass implements run, sets the installer data and
 * UI handler fields, then uses these helpers to log, copy directory trees, run external commands
 * and convert option strings. Each log call formats its message once and sends it to the static
 * process log file when present, to the handler when set, and to standard output. parseOptions
 * turns a command-line string into an ordered map whose values keep their leading "=", and
 * writeOptions joins such a map back into a string.
 */
package com.jalsavex.izpack.process;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.AutomatedInstallData;
import com.izforge.izpack.installer.ProcessPanelWorker;
import com.izforge.izpack.util.AbstractUIProcessHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"unchecked","rawtypes"})
public abstract class ProcessHelper {

    // Used by isSelectedPack; stays null until a subclass's run assigns it.
    protected AutomatedInstallData idata = null;
    // When null, messages go only to the log file and standard output.
    protected AbstractUIProcessHandler handler = null;

    protected String newline = System.getProperty("line.separator");
    // When false, log writes only to the process log file; copyDir's verbose parameter is separate
    // from this field.
    protected boolean verbose = true;
    // Default timeout in seconds for exec(String...); 0 or less disables it.
    protected long timeout = 30;
    // Count of progress stars so far; logProgress ends the console row at each multiple of 60.
    protected long cntProgress = 0;

    abstract public void run(final AbstractUIProcessHandler handler, final String[] args) throws Exception;

    // Linear scan comparing pack ids with equals; idata must be assigned before the first call.
    protected boolean isSelectedPack(final String packId) {
        for (final Iterator it = idata.selectedPacks.iterator(); it.hasNext();) {
            final Pack pack = (Pack) it.next();
            if (pack.id.equals(packId)) return true;
        }
        return false;
    }

    // A count of 0 or less yields the empty string; repeat('-', 120) gives the header rule.
    protected String repeat(final char ch, final int count) {
        String result = "";
        for (int i = 0; i < count; i++) {
            result += ch;
        }
        return result;
    }

    protected void log(final String msg, final Object... args) {
        log(-1, msg, args);
    }

    // msg is a format string for String.format, so a literal percent sign must be written %%, and
    // a null msg logs nothing. shorter, when 0 or more, cuts only the console copy and must not
    // exceed the formatted length or substring throws: the 121-character header rule passed with
    // 60 prints 60 characters on the console while the log file and handler get all 121.
    protected void log(final int shorter, final String msg, final Object... args) {
        if (verbose) {
            String putMsg = msg;
            if (putMsg != null) {
                putMsg = String.format(putMsg, args);
                if (ProcessPanelWorker.logfile != null) {
                    ProcessPanelWorker.logfile.println(putMsg);
                }

                if (handler != null) {
                    handler.logOutput(putMsg, false);
                }

                if (shorter > -1) putMsg = putMsg.substring(0, shorter);
                System.out.println(putMsg);
            }
        } else {
            logOnlyToLogFile(msg, args);
        }
    }

    protected void logOnlyToLogFile(final String msg, final Object... args) {
        String putMsg = msg;
        if (putMsg != null) {
            putMsg = String.format(putMsg, args);
            if (ProcessPanelWorker.logfile != null) {
                ProcessPanelWorker.logfile.println(putMsg);
            }
        }
    }

    // Only the log file gets the full stack trace; the handler and console get just the exception
    // message, which can be null.
    protected void log(final Exception e) {
        if (ProcessPanelWorker.logfile != null) {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ProcessPanelWorker.logfile.println(sw.toString());
        }
        if (handler != null) {
            handler.logOutput(e.getMessage(), true);
        }
        System.out.println(e.getMessage());
    }

    // On the console each star stays on the current line except at counts such as 60 or 120, where
    // println ends the row; the handler gets the two-argument call for those and the
    // three-argument call otherwise.
    protected void logProgress() {
        cntProgress++;
        if (cntProgress % 60 == 0) {
            if (handler != null) {
                handler.logOutput("*", false);
            }
            System.out.println('*');
        } else {
            if (handler != null) {
                handler.logOutput("*", false, false);
            }
            System.out.print('*');
        }
    }

    protected int[] copyDir(final File srcDir, final File targetDir, final boolean force, final boolean verbose, final int progressGap)
            throws Exception {
        // The count starts at 1, so with verbose false a progressGap of 1 shows a star before
        // every entry.
        return copyDir(srcDir, targetDir, force, verbose, 1, progressGap);
    }

    // Returns {files copied, files visited}, summed over subdirectory calls. srcDir must be a
    // readable directory, since a null listing makes the loop throw, and with verbose false
    // progressGap must not be 0 because cnt % 0 throws ArithmeticException. cnt is passed by
    // value, so copies inside a subdirectory do not advance the caller's count.
    protected int[] copyDir(final File srcDir, final File targetDir, final boolean force, final boolean verbose, int cnt, final int progressGap)
            throws Exception {
        final int[] cntFiles = new int[2];
        mkdir(targetDir);

        for (final File srcFile : srcDir.listFiles()) {
            // Only copies advance cnt, so after a skipped file the same count can show another
            // star.
            if (!verbose && cnt % progressGap == 0) {
                logProgress();
            }

            final File targetFile = new File(targetDir, srcFile.getName());
            if (srcFile.isDirectory()) {
                final int[] newCntFiles = copyDir(srcFile, targetFile, force, verbose, cnt, progressGap);
                cntFiles[0] += newCntFiles[0];
                cntFiles[1] += newCntFiles[1];
            } else {
                // Without force an existing target is replaced only when older: target stamped
                // 1000 against source 2000 is copied; equal stamps are only counted as visited.
                if (!force && targetFile.exists()) {
                    if (targetFile.lastModified() < srcFile.lastModified()) {
                        SOSFile.copyFile(srcFile, targetFile);
                        cntFiles[0] += 1;
                        cntFiles[1] += 1;
                        cnt += 1;
                        if (verbose) {
                            log("%1$s copied to %2$s", srcFile.getAbsolutePath(), targetFile.getAbsolutePath());
                        }
                    } else {
                        cntFiles[1] += 1;
                    }
                } else {
                    SOSFile.copyFile(srcFile, targetFile);
                    cntFiles[0] += 1;
                    cntFiles[1] += 1;
                    cnt += 1;
                    if (verbose) {
                        log("%1$s copied to %2$s", srcFile.getAbsolutePath(), targetFile.getAbsolutePath());
                    }
                }
            }
        }

        return cntFiles;
    }

    // Creates missing parents; an existing regular file at the path gives IOException, and a
    // failed mkdirs or setWritable gives SecurityException.
    protected void mkdir(File dir) throws IOException, SecurityException {
        if (dir.exists() && dir.isFile()) {
            throw new IOException(String.format("The target directory %1$s is already a file", dir.getAbsolutePath()));
        }
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new SecurityException(String.format("Permission denied to create the directory %1$s", dir.getAbsolutePath()));
            }
        }
        if (!dir.canWrite()) {
            if (!dir.setWritable(true)) {
                throw new SecurityException(String.format("Permission denied to set the directory %1$s writable", dir.getAbsolutePath()));
            }
        }
    }

    // Both texts default to the empty string, so callers can test length without a null check.
    protected class ProcessResult {
        public String stdout = "";
        public String stderr = "";
        public int exitValue = 0;

        public ProcessResult() {
        }

        public ProcessResult(final String stdout, final String stderr, final int exitValue) {
            if (stdout != null) this.stdout = stdout;
            if (stderr != null) this.stderr = stderr;
            this.exitValue = exitValue;
        }

        @Override
        public String toString() {
            return String.format("exit:[%d]%nstdout:%s%nstderr:%s", this.exitValue, this.stdout, this.stderr);
        }

    }

    protected ProcessResult exec(final String... command) throws InterruptedException, IOException, RuntimeException {
        return exec(timeout, command);
    }

    // Each element of command is one argument, passed to ProcessBuilder without shell parsing.
    // Each byte read becomes one char, and the finally block destroys the process whatever the
    // outcome.
    protected ProcessResult exec(final long timeout, final String... command) throws InterruptedException, IOException, RuntimeException {
        final StringBuilder stdout = new StringBuilder();
        final StringBuilder stderr = new StringBuilder();
        boolean finished = false;
        int exitValue = 0;
        final ProcessBuilder pb = new ProcessBuilder();
        Process p = null;

        pb.command(command);
        String strCommand = "";
        for (final String c : command) {
            strCommand += c + " ";
        }

        try {
            p = pb.start();
            final InputStream out = p.getInputStream();
            final InputStream err = p.getErrorStream();
            Thread.sleep(100);

            final long tstamp = System.currentTimeMillis();
            while (!finished) {
                // The clock starts after the initial 100 ms pause, so a timeout of 30 allows about
                // 30.1 s before the RuntimeException naming the command.
                if (timeout > 0 && timeout * 1000 < System.currentTimeMillis() - tstamp) throw new RuntimeException(new StringBuilder(
                        "Timeout reached (").append(timeout).append("s) for process: ").append(strCommand).toString());
                try {
                    // read output from running process
                    while (out.available() > 0) {
                        stdout.append((char) out.read());
                    }
                    while (err.available() > 0) {
                        stderr.append((char) err.read());
                    }
                    // While the process runs this throws IllegalThreadStateException, caught
                    // below, so the streams are drained and polled again about every 300 ms; the
                    // second drain catches output written just before exit.
                    exitValue = p.exitValue();
                    // output written between the reads above and the exit
                    while (out.available() > 0) {
                        stdout.append((char) out.read());
                    }
                    while (err.available() > 0) {
                        stderr.append((char) err.read());
                    }
                    finished = true;
                } catch (final IllegalThreadStateException se) {
                    Thread.sleep(300);
                }
            }
        } catch (final IllegalArgumentException ae) {
            // Replaces the exception with one whose message shows the space-joined command.
            throw new IllegalArgumentException(String.format("Illegal command: %1$s", strCommand));
        } catch (final RuntimeException re) {
            // Lets the timeout exception pass unchanged while finally still destroys the process.
            throw re;
        } catch (final InterruptedException ie) {
            throw ie;
        } finally {
            if (p != null) p.destroy();
        }

        return new ProcessResult(stdout.toString(), stderr.toString(), exitValue);
    }

    // A null line yields an empty map. A word splits at its first '=': -port=4444 gives -port →
    // =4444. A bare -dir= leaves the key open, so -dir="C:\a b" first stores -dir → = and the
    // quoted token then replaces it with =C:\a b; for -exe the quoted value is stored without '='.
    // -env="PATH=x y" becomes -envPATH → =PATH=x y, keeping several -env options distinct.
    protected LinkedHashMap<String, String> parseOptions(String optionsLine) throws IOException {
        if (optionsLine == null) {
            optionsLine = "";
        }

        StreamTokenizer tokenizer = null;

        String key = "";
        int ttype = 0;
        final LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
        final Pattern p = Pattern.compile("^(-[^=]+)(.*)$");
        Matcher m = null;

        // The tokenizer treats backslash as an escape inside quotes, so backslashes not before a
        // quote are doubled to survive, while \" stays an escaped quote; the word case undoes the
        // doubling.
        optionsLine = optionsLine.trim().replaceAll("\\\\(?![\"])", "\\\\\\\\");
        optionsLine = optionsLine.replaceAll("\\p{Blank}", " ");

        tokenizer = new StreamTokenizer(new StringReader(optionsLine));

        tokenizer.resetSyntax();

        // Printable ASCII and 0x80–0xff form words and everything up to space is whitespace; '"'
        // is set afterwards as the quote character, so -dir="a b" splits into the word -dir= and
        // the quoted a b.
        tokenizer.wordChars('!', 0xff);
        tokenizer.whitespaceChars(0x00, ' ');
        tokenizer.quoteChar('"');
        tokenizer.slashStarComments(false);
        tokenizer.slashSlashComments(false);

        while (ttype != StreamTokenizer.TT_EOF) {
            ttype = tokenizer.nextToken();

            String sval = "";

            switch (ttype) {
            case StreamTokenizer.TT_EOL:
                break;
            case StreamTokenizer.TT_NUMBER:
                sval = new StringBuilder().append(tokenizer.nval).toString();
                m = p.matcher(sval);
                if (m.find()) {
                    key = m.group(1);
                    if (key.equals("-env")) {
                        if (m.group(2).matches("^=[^=]+=.*$")) {
                            key += m.group(2).replaceFirst("^=([^=]+)=.*$", "$1");
                        }
                    }
                    args.put(key, m.group(2));
                    // The key stays open only when the value is just "=", for a following quoted
                    // token.
                    if(m.group(2).length() > 1){
                        key = "";
                    }
                }
                break;
            case StreamTokenizer.TT_WORD:
                sval = tokenizer.sval.replaceAll("\\\\\\\\", "\\\\");
                m = p.matcher(sval);
                if (m.find()) {
                    key = m.group(1);
                    if (key.equals("-env")) {
                        if (m.group(2).matches("^=[^=]+=.*$")) {
                            key += m.group(2).replaceFirst("^=([^=]+)=.*$", "$1");
                        }
                    }
                    args.put(key, m.group(2));
                    if(m.group(2).length() > 1){
                        key = "";
                    }
                }
                break;
            case '"':
                sval = tokenizer.sval.replaceAll("\"", "\\\\\"");
                if (key.length() > 0) {
                    if (!key.equals("-exe")) {
                        sval = "=" + sval;
                    }
                    if (key.equals("-env")) {
                        if (sval.matches("^=[^=]+=.*$")) {
                            args.remove(key);
                            key += sval.replaceFirst("^=([^=]+)=.*$", "$1");
                        }
                    }
                    args.put(key, sval);
                } else {
                    // With no open key a quoted token is parsed like a word, so a whole quoted
                    // "-name=a b" gives -name → =a b.
                    m = p.matcher(sval);
                    if (m.find()) {
                        key = m.group(1);
                        if (key.equals("-env")) {
                            if (m.group(2).matches("^=[^=]+=.*$")) {
                                key += m.group(2).replaceFirst("^=([^=]+)=.*$", "$1");
                            }
                        }
                        args.put(key, m.group(2));
                    }
                }
                // Closing the key here attaches at most one quoted value to each key.
                key = "";
                break;
            default:

            }
        }

        return args;
    }

    protected String writeOptions(final Map<String, String> options) {
        return writeOptions(options, 0);
    }

    // forceQuotes 0 quotes a value only if it has a space, 1 always writes key="value", 2 writes
    // \"key=value\". Quoted forms drop the value's leading '=', so -dir → =C:\a b gives -dir="C:\a
    // b". Each -env… key is written back as -env, and every pair, including the last, is followed
    // by a space.
    protected String writeOptions(final Map<String, String> options, final int forceQuotes) {
        final StringBuilder sb = new StringBuilder();
        String val = "";

        for (String key : options.keySet()) {
            val = options.get(key);
            if (key.startsWith("-env")) {
                key = "-env";
            }

            if (forceQuotes == 2) {
                sb.append("\\\"").append(key).append("=").append(val.substring(1)).append("\\\" ");
            } else {
                if (val.indexOf(' ') > -1 || forceQuotes == 1) {
                    sb.append(key).append("=\"").append(val.substring(1)).append("\" ");
                } else {
                    sb.append(key).append(val).append(" ");
                }
            }
        }
        return sb.toString();
    }
}
