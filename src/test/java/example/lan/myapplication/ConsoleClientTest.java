/*
 * Runs LoginActivity.start on its own thread, with System.in fed from a pipe and System.out copied
 * into a buffer. This lets a test type lines, read what the client printed and end the input. Each
 * test restores both streams and closes its server in finally, so the fixed port 7788 is free for
 * the next test. The first test checks that frames are sent and answers are printed in order; the
 * second checks that the receiving thread stops when the server closes.
 */
package example.lan.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static example.lan.myapplication.AppDriver.waitFor;

import chatstub.FrameStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * LoginActivity.start() is a console client of the frame server at 127.0.0.1:7788. The
 * frame stand-in (stubs/chatstub/FrameStub.java) answers each frame with "收到：" + the word.
 * Standard input is played as a terminal: one typed line at a time, then end of input.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleClientTest {

    @Test
    public void sendsEachTypedWordAndPrintsTheServersAnswers() throws Exception {
        // The server binds the client's fixed port, so it must be up before the client connects.
        FrameStub frames = FrameStub.start(7788);
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PipedOutputStream keyboard = new PipedOutputStream();
        System.setIn(new PipedInputStream(keyboard));
        System.setOut(new PrintStream(new OutputStream() { // keeps what is printed and still shows it
            // Synchronized because more than one thread may print at once. Autoflush is on so
            // every println reaches the buffer.
            @Override public synchronized void write(int b) { printed.write(b); oldOut.write(b); }
        }, true, "UTF-8"));
        try {
            // get() builds the activity without running its lifecycle, and start is called on it
            // directly.
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).get();
            Thread client = new Thread(() -> {
                try {
                    activity.start();
                } catch (Exception endOfInput) { // Scanner.next throws at the end of input
                }
            });
            // As a daemon, the client thread cannot keep the test JVM alive if start never
            // returns.
            client.setDaemon(true);
            client.start();

            keyboard.write("读书 跑步\n".getBytes(StandardCharsets.UTF_8)); // each word is its own frame
            keyboard.flush();
            // Both words of the first line must arrive, in order, before the next line is typed.
            assertEquals(Arrays.asList("读书", "跑步"), frames.awaitReceived(2, 10000));
            keyboard.write("running\n".getBytes(StandardCharsets.UTF_8));
            keyboard.flush();
            assertEquals(Arrays.asList("读书", "跑步", "running"), frames.awaitReceived(3, 10000));

            String out = "";
            // Polls the buffer for up to 10 s until the last answer is printed, because answers
            // are printed on another thread after the frames are received.
            for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                    && !out.contains("Server Send Message: 收到：running"); Thread.sleep(20))
                out = new String(printed.toByteArray(), StandardCharsets.UTF_8);
            assertTrue(out, out.contains("Client start ...."));
            String answer = "Server Send Message: 收到：";
            int first = out.indexOf(answer + "读书"), second = out.indexOf(answer + "跑步"), third = out.indexOf(answer + "running");
            // indexOf gives -1 for a missing answer, so this checks both that all three answers
            // were printed and that they came in the order sent.
            assertTrue(out, 0 <= first && first < second && second < third);

            keyboard.close(); // end of input ends start(), which closes the connection
            // join waits at most 10 s, and the assertion below then fails if start has not
            // returned.
            client.join(10000);
            assertFalse(client.isAlive());
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
            frames.stop();
        }
    }

    @Test
    public void theReaderEndsWhenTheServerClosesTheConnection() throws Exception {
        ServerSocket server = new ServerSocket();
        // Address reuse lets the port be bound again right after another test has closed it.
        server.setReuseAddress(true);
        // This plain socket accepts the connection and never answers, so only the server closing
        // the connection can end the reader.
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 7788));
        InputStream oldIn = System.in;
        PipedOutputStream keyboard = new PipedOutputStream();
        System.setIn(new PipedInputStream(keyboard));
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).get();
            Thread client = new Thread(() -> {
                try {
                    activity.start();
                } catch (Exception endOfInput) {
                }
            });
            client.setDaemon(true);
            client.start();
            Socket connection = server.accept();
            // Exactly one ReceiveThread must be running before the connection is closed; otherwise
            // the second wait would pass without testing anything.
            waitFor(() -> AppDriver.threadsIn("LoginActivity$ReceiveThread").size() == 1);
            connection.close(); // the server goes away
            // This wait passes only once that thread has ended. No assertion follows, so the wait
            // is the test's check.
            waitFor(() -> AppDriver.threadsIn("LoginActivity$ReceiveThread").isEmpty());
            // Ending the input then lets start return, so the client thread does not linger.
            keyboard.close();
            client.join(10000);
        } finally {
            System.setIn(oldIn);
            server.close();
        }
    }
}
