/*
 * Stand-in switch: a plain replacement for a telephone switch (PBX), for trying and testing the
 * library on this machine. It is no switch: it answers logins over SSH (on loopback) and on a
 * serial line (a pseudo-terminal), then speaks a small part of OSSI over a table of stations kept
 * in memory. Its users come from users.prop beside this file.
 *
 *   java -cp 'target/classes:target/lib/*' standin.StandInSwitch sshPort [serialDevice [usersFile]]
 */
package standin;

import com.jaltatia.eagle.connection.asg.ASGapi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.InteractiveChallenge;
import org.apache.sshd.server.auth.keyboard.KeyboardInteractiveAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;

public class StandInSwitch
{
    static final String TERMINAL_PROMPT =
        "Terminal Type (513, 715, 4410, 4425, VT220, NTT, W2KTT, SUNT): [513] ";
    static final String INCORRECT = "INCORRECT LOGIN\r\n";
    /** How long a serial login step waits for its answer, in milliseconds. */
    static final long ANSWER_LIMIT = 10000;

    /** Field ids of the station table, in column order. */
    static final String[] FIDS = { "0001ff00", "0002ff00", "0003ff00", "0004ff00" };

    private final Properties users = new Properties();
    private final List<String[]> stations = new ArrayList<String[]>();
    private final Map<ServerSession, String> challenges =
        Collections.synchronizedMap(new HashMap<ServerSession, String>());
    private final SecureRandom random = new SecureRandom();
    private SshServer sshd;

    public StandInSwitch(String usersFile) throws IOException
    {
        try (InputStream in = new FileInputStream(usersFile)) {
            users.load(in);
        }
        // Unlike a real switch, the station table is just these three rows held in memory, so
        // edits made by change commands last only as long as this instance.
        stations.add(new String[] { "1001", "Lobby", "2420", "A-100" });
        stations.add(new String[] { "1002", "Front Desk", "9620", "A-101" });
        stations.add(new String[] { "1003", "Fax", "2500", "B-200" });
    }

    String user(String name, String key)
    {
        return name == null ? null : users.getProperty(name + "." + key);
    }

    String digits(int n)
    {
        StringBuilder sb = new StringBuilder();
        sb.append((char) ('1' + random.nextInt(9)));
        while (sb.length() < n)
            sb.append((char) ('0' + random.nextInt(10)));
        return sb.toString();
    }

    static String asgResponse(String key, String challenge)
    {
        try {
            return new ASGapi(key).asgGetResponse(challenge);
        }
        catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- SSH side

    public void startSsh(int port) throws Exception
    {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        // A new host key is generated at each start, so the host key changes between runs, unlike
        // a device that keeps one key.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(rsa.generateKeyPair()));
        // the old algorithms that j2ssh speaks
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
            Collections.singletonList(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
        sshd.setCipherFactories(Arrays.<NamedFactory<Cipher>>asList(
            BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc));
        sshd.setMacFactories(Arrays.<NamedFactory<Mac>>asList(BuiltinMacs.hmacsha1, BuiltinMacs.hmacmd5));
        sshd.setSignatureFactories(Arrays.<NamedFactory<Signature>>asList(BuiltinSignatures.rsa));
        sshd.setPasswordAuthenticator(null);
        sshd.setPublickeyAuthenticator(null);
        sshd.setKeyboardInteractiveAuthenticator(new KeyboardInteractiveAuthenticator() {
            public InteractiveChallenge generateChallenge(ServerSession session, String name,
                                                          String lang, String subMethods)
            {
                InteractiveChallenge c = new InteractiveChallenge();
                c.setInteractionName("");
                c.setInteractionInstruction("");
                if (user(name, "password") == null && user(name, "asgKey") != null) {
                    String challenge = digits(7);
                    challenges.put(session, challenge);
                    c.addPrompt("Challenge: " + challenge + " Product ID: " + digits(10), false);
                }
                else
                    c.addPrompt("Password:", false);
                return c;
            }

            public boolean authenticate(ServerSession session, String name, List<String> responses)
            {
                String answer = responses.isEmpty() ? null : responses.get(0);
                String challenge = challenges.remove(session);
                String expected = challenge != null
                    ? asgResponse(user(name, "asgKey"), challenge) : user(name, "password");
                return expected != null && expected.equals(answer);
            }
        });
        sshd.setShellFactory(channel -> new Shell());
        sshd.start();
    }

    public void stop() throws IOException
    {
        if (sshd != null)
            sshd.stop(true);
    }

    /** The shell of an SSH login: second response or PIN, terminal type, then OSSI. */
    class Shell implements Command, Runnable
    {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;
        private String name;

        public void setInputStream(InputStream in) { this.in = in; }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { }
        public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        public void destroy(ChannelSession channel) { }

        public void start(ChannelSession channel, Environment env)
        {
            name = channel.getSession().getUsername();
            new Thread(this, "stand-in ssh shell").start();
        }

        public void run()
        {
            Line line = new Line(in, out);
            try {
                if (user(name, "password") != null && user(name, "asgKey") != null
                    && !challenge(line, user(name, "asgKey")))
                    line.write(INCORRECT);
                else if (user(name, "pin") != null && !pin(line, user(name, "pin")))
                    line.write(INCORRECT);
                else {
                    terminal(line);
                    ossi(line);
                }
            }
            catch (IOException e) {
            }
            exit.onExit(0);
        }
    }

    boolean challenge(Line line, String key) throws IOException
    {
        String challenge = digits(7);
        line.write("Challenge: " + challenge + "\r\nProduct ID: " + digits(10) + "\r\nResponse: ");
        String answer = line.answer();
        return answer != null && answer.equals(asgResponse(key, challenge));
    }

    boolean pin(Line line, String pin) throws IOException
    {
        line.write("Enter Pin: ");
        return pin.equals(line.answer());
    }

    /** Asks the terminal type; the answer is echoed, then t. */
    void terminal(Line line) throws IOException
    {
        line.write(TERMINAL_PROMPT);
        String type = line.read();
        while (type != null && type.length() == 0)
            type = line.read();
        if (type == null)
            throw new IOException("line closed");
        line.write(type + "\nt\n");
    }

    // ---------------------------------------------------------------- serial side

    /** Serves the serial line on the given device (one end of a pseudo-terminal pair). */
    public void startSerial(String device) throws IOException
    {
        final Line line = new Line(new FileInputStream(device), new FileOutputStream(device));
        line.limit = ANSWER_LIMIT;
        Thread t = new Thread("stand-in serial line") {
            public void run()
            {
                try {
                    serial(line);
                }
                catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        Thread prompter = new Thread("stand-in login prompt") {
            public void run()
            {
                while (true) {
                    try {
                        Thread.sleep(3000);
                        if (line.prompting)
                            line.write("\r\nlogin: ");
                    }
                    catch (Exception e) {
                        return;
                    }
                }
            }
        };
        prompter.setDaemon(true);
        prompter.start();
    }

    /** A Hayes modem until dialed (when the line starts with AT), then logins and OSSI. */
    void serial(Line line) throws IOException
    {
        boolean modem = false;
        while (true) {
            line.connected = !modem;
            try {
                if (modem) {
                    String cmd = line.read();
                    if (cmd == null)
                        return;
                    String at = cmd.trim().toUpperCase();
                    // Any ATD connects at once at a fixed 9600, whatever number follows. A Hayes
                    // modem instead dials the number and may answer NO CARRIER or BUSY.
                    if (at.startsWith("ATD")) {
                        line.write("\r\nCONNECT 9600\r\n");
                        modem = false;
                    }
                    else if (at.startsWith("AT") || at.equals("+++"))
                        line.write("\r\nOK\r\n");
                    continue;
                }
                String name = login(line);
                if (name == null)
                    return;
                if (name.toUpperCase().startsWith("AT")) {
                    line.write("\r\nOK\r\n");
                    modem = true;
                    continue;
                }
                if (serialAuthenticated(line, name)) {
                    terminal(line);
                    ossi(line);
                }
            }
            catch (Hangup h) {
                line.write(h.getMessage());
                modem = true;
            }
            catch (Unanswered u) {
                line.write(INCORRECT);
            }
        }
    }

    /** Prints login: until a name arrives. */
    String login(Line line) throws IOException
    {
        line.write("\r\nlogin: ");
        line.prompting = true;
        try {
            String name = line.read();
            while (name != null && name.trim().length() == 0) {
                line.write("\r\nlogin: ");
                name = line.read();
            }
            return name == null ? null : name.trim();
        }
        finally {
            line.prompting = false;
        }
    }

    boolean serialAuthenticated(Line line, String name) throws IOException
    {
        String password = user(name, "password");
        String key = user(name, "asgKey");
        if (password != null) {
            line.write("Password: ");
            if (!password.equals(line.answer())) {
                line.write(INCORRECT);
                return false;
            }
            if ("yes".equals(user(name, "expired")))
                return changePassword(line, name, password);
            return true;
        }
        if (key != null) {
            if (challenge(line, key))
                return true;
            line.write(INCORRECT);
            return false;
        }
        line.write("Login denied\r\n");
        return false;
    }

    boolean changePassword(Line line, String name, String password) throws IOException
    {
        line.write("Your password has expired.\r\nCurrent Password: ");
        String current = line.answer();
        line.write("New Password: ");
        String next = line.answer();
        line.write("Re-enter New Password: ");
        String again = line.answer();
        if (!password.equals(current) || next == null || next.length() == 0 || !next.equals(again)) {
            line.write(INCORRECT);
            return false;
        }
        // The new password is kept only in the in-memory users and the users file is not
        // rewritten, so the password resets at the next start.
        users.setProperty(name + ".password", next);
        users.remove(name + ".expired");
        line.write("Password changed\r\n");
        return true;
    }

    /** "+++" on the line, or ATH while connected: back to the modem. */
    static class Hangup extends IOException
    {
        Hangup(String answer) { super(answer); }
    }

    /** A login step left unanswered past the line's limit: the login is dropped. */
    static class Unanswered extends IOException
    {
    }

    // ---------------------------------------------------------------- OSSI

    /** Runs OSSI commands until logoff (true) or the end of the line (false). */
    boolean ossi(Line line) throws IOException
    {
        String command = null;
        List<String> fids = new ArrayList<String>();
        List<String> data = new ArrayList<String>();
        boolean match = false;
        String text;
        while ((text = line.read()) != null) {
            if (text.length() == 0)
                continue;
            String rest = text.substring(1);
            switch (text.charAt(0)) {
            case 'c':
                command = rest.trim();
                fids.clear();
                data.clear();
                match = false;
                break;
            case 'f':
                fids.addAll(Arrays.asList(rest.split("\t", -1)));
                break;
            case 'd':
                data.addAll(Arrays.asList(rest.split("\t", -1)));
                break;
            case 'i':
                match = true;
                break;
            case 't':
                if (command == null)
                    break;
                if (command.equals("logoff"))
                    return true;
                if (command.equals("newterm"))
                    terminal(line);
                else
                    line.write(execute(command, fids, data, match));
                command = null;
                break;
            }
        }
        return false;
    }

    /** Answers one OSSI command from the station table. */
    synchronized String execute(String command, List<String> fids, List<String> data, boolean match)
    {
        String[] words = command.split("\\s+");
        // Only commands whose second word is station are handled here; any other command gets an
        // error reply, where a real switch knows many more commands.
        if (words.length < 2 || !words[1].equals("station"))
            return "eunknown command: " + command + "\nt\n";
        if (fids.isEmpty())
            fids = Arrays.asList(FIDS);
        int[] columns = new int[fids.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = Arrays.asList(FIDS).indexOf(fids.get(i));
            if (columns[i] < 0)
                return "eunknown field id: " + fids.get(i) + "\nt\n";
        }

        List<String[]> rows = new ArrayList<String[]>();
        if (words[0].equals("list")) {
            for (String[] station : stations) {
                boolean same = true;
                for (int i = 0; match && i < columns.length && i < data.size(); i++)
                    same &= station[columns[i]].equals(data.get(i));
                if (same)
                    rows.add(station);
            }
        }
        else if (words[0].equals("display") || words[0].equals("change")) {
            String[] station = null;
            for (String[] s : stations)
                if (words.length > 2 && s[0].equals(words[2]))
                    station = s;
            if (station == null)
                return "eno such station: " + (words.length > 2 ? words[2] : "") + "\nt\n";
            if (words[0].equals("change")) {
                for (int i = 0; i < columns.length && i < data.size(); i++)
                    station[columns[i]] = data.get(i);
                return "t\n";
            }
            rows.add(station);
        }
        else
            return "eunknown command: " + command + "\nt\n";

        StringBuilder reply = new StringBuilder("f" + String.join("\t", fids) + "\n");
        for (int r = 0; r < rows.size(); r++) {
            if (r > 0)
                reply.append("n\n");
            reply.append('d');
            for (int i = 0; i < columns.length; i++)
                reply.append(i > 0 ? "\t" : "").append(rows.get(r)[columns[i]]);
            reply.append('\n');
        }
        return reply.append("t\n").toString();
    }

    // ---------------------------------------------------------------- lines

    /** Reads lines ended by CR, LF or CR LF, and writes text at once. */
    static class Line
    {
        private final InputStream in;
        private final OutputStream out;
        private boolean afterCR = false;
        volatile boolean prompting = false;
        volatile boolean connected = false;
        /** The limit of answer(), in milliseconds; 0 waits for ever. */
        long limit = 0;

        Line(InputStream in, OutputStream out)
        {
            this.in = in;
            this.out = out;
        }

        synchronized void write(String text) throws IOException
        {
            out.write(text.getBytes("ISO-8859-1"));
            out.flush();
        }

        /** The next line, or null at the end; "+++" ends a line at once. */
        String read() throws IOException
        {
            return read(0);
        }

        /** The answer to a login step: read() that gives up (Unanswered) past the limit. */
        String answer() throws IOException
        {
            return read(limit);
        }

        private String read(long limit) throws IOException
        {
            long end = limit > 0 ? System.currentTimeMillis() + limit : 0;
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = next(end)) != -1) {
                if (ch == '\n' && afterCR) {
                    afterCR = false;
                    continue;
                }
                afterCR = ch == '\r';
                if (ch == '\r' || ch == '\n')
                    return hangup(sb.toString());
                sb.append((char) ch);
                // The escape is taken as soon as the pending text equals +++. A Hayes modem also
                // requires a guard time of silence before and after the escape.
                if (sb.toString().equals("+++"))
                    throw new Hangup("\r\nOK\r\n");
            }
            return null;
        }

        /** The next byte; past end (when not 0) without one, Unanswered. */
        private int next(long end) throws IOException
        {
            while (end > 0 && in.available() == 0) {
                if (System.currentTimeMillis() > end)
                    throw new Unanswered();
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return in.read();
        }

        private String hangup(String text) throws Hangup
        {
            // ATH hangs up straight from the connected session. A Hayes modem in data mode treats
            // ATH as data until +++ escapes to command mode.
            if (connected && text.trim().toUpperCase().startsWith("ATH"))
                throw new Hangup("\r\nNO CARRIER\r\n");
            return text;
        }
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1) {
            System.out.println("Usage: java standin.StandInSwitch sshPort [serialDevice [usersFile]]");
            System.exit(-1);
        }
        StandInSwitch sw = new StandInSwitch(args.length > 2 ? args[2] : "stubs/standin/users.prop");
        sw.startSsh(Integer.parseInt(args[0]));
        System.out.println("Stand-in switch: SSH on 127.0.0.1:" + args[0]);
        if (args.length > 1) {
            sw.startSerial(args[1]);
            System.out.println("Stand-in switch: serial line on " + args[1]);
        }
        Thread.currentThread().join();
    }
}
