public class Main extends Thread {
	
	public static String port = "8080";

	@Override
	public void run() {
		// The port is read here, after main has applied any argument.
		SimpleThread th = new SimpleThread(port);
		th.start();
	}
	
	public static void main(String[] args) {
		if(args.length > 0) {
			// The first argument, if present, replaces the default port and is used as given.
			port = args[0];
		}
		Main thread = new Main();
		thread.start();
		try {
			// lock to join and wait until the run method finishes execution
			thread.join();
		} catch (InterruptedException e) {
			System.err.println("Interrupted");
		}

		System.out.println("All Threads Started and ran. Exiting  :) ");
	}

}
