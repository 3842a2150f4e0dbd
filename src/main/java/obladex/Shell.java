/*
 * Runs a command line through the user's shell, echoes its standard output to the console and
 * waits for it for at most a given time.
 */
package obladex;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class Shell {

   /**
    * Builds the argument vector with the shell first, e.g. concat(sh, "-c", "ls") gives {sh, "-c",
    * "ls"}.
    */
   private static String[] concat(String sh, String...args) {
      int n = args.length;
      String strings[] = new String[n+1];
      strings[0] = sh;
      System.arraycopy(args, 0, strings, 1, n);
      return strings;
   }
   
   /**
    * Reads each line of a stream and passes it to a consumer until the stream ends, on a thread of
    * its own.
    */
   private static class StreamGobbler implements Runnable {

      private InputStream  m_InputStream;
      private Consumer<String> m_Consumer;

      public StreamGobbler(InputStream inputStream, Consumer<String> consumer) {
         m_InputStream = inputStream;
         m_Consumer = consumer;
      }

      @Override
      public void run() {
         new BufferedReader(new InputStreamReader(m_InputStream))
           .lines()
           .forEach(m_Consumer);
      }
   }

   /**
    * Returns false on any exception, which is printed; an unset SHELL leaves a null command
    * element, which makes start throw.
    */
   public static boolean execute(int timeout_in_ms, String ...strings) {
      try {
         ProcessBuilder builder = new ProcessBuilder();
         builder.command(concat(System.getenv("SHELL"), strings));
         Process process = builder.start();
         StreamGobbler gobbler = new StreamGobbler(process.getInputStream(), System.out::println);
         ExecutorService executor = Executors.newSingleThreadExecutor();
         executor.submit(gobbler);
         // its thread ends once the output is read
         executor.shutdown();
         // True only if the process ended within the timeout; else it is destroyed. The exit code
         // is not checked and standard error is not read.
         boolean done = process.waitFor(timeout_in_ms, TimeUnit.MILLISECONDS);
         if (!done) {
            process.destroy();
         }
         return done;
     }
       catch (Exception e) {
         e.printStackTrace();
         return false;
     } 
   }

}
