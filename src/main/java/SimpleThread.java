import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Simple wrapper for http request
 */

class SimpleThread extends Thread {

    private int countDown = 5;
    // counter used to number the threads in the output
    private static int threadCount = 0;
    /**
     * Each new instance takes the next value of the shared counter, so the first one created is
     * numbered 1.
     */
    private Integer threadNumber = ++threadCount;
    private String port;

    public SimpleThread(String port) {
        this.port = port;
    }

    // Method ran once the thread is started. Gets called indirectly via
    // Thread.start()
    @Override
    public void run() {
        String message = null;
        try {
            System.out.println("Testing: http://127.0.0.1:" + port + "...");
            URL url = new URL("http://127.0.0.1:" + port);
            // The clock starts before the connection opens, so the elapsed time covers sending the
            // file and reading the whole reply.
            Long start = System.currentTimeMillis();
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setRequestProperty("content-type", "text/xml;charset=UTF-8");
            con.setRequestMethod("POST");

            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
            File file = new File("test.xml");
            byte[] bytearray = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            bis.read(bytearray, 0, bytearray.length);
            bis.close();
            message = new String(bytearray, "UTF-8");

            wr.write(message);
            wr.flush();
            wr.close();

            InputStream is = null;
            // For codes of 400 and above the body comes from the error stream, since
            // getInputStream throws for them.
            int responseCode = con.getResponseCode();
            if (responseCode < 400) {
                is = con.getInputStream();
            } else {
                is = con.getErrorStream();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(is));

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line endings, so the lines are joined without newlines.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            con.disconnect();
            String message_response = sb.toString();
            Long elapsed = System.currentTimeMillis() - start;
            System.out.println(threadNumber.toString()  + ":" +  elapsed.toString() + " ms");

        } catch (Exception e) {
            // Any failure, such as a missing test.xml or a refused connection, prints the thread
            // number and the message instead of a time.
            System.err.println(threadNumber.toString() + ":" + e.getMessage());
        }
    }

}
