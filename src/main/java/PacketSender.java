import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends one packet at a time on its own thread, which starts in the constructor and polls until
 * stopped.
 */
public final class PacketSender implements Runnable {

	private volatile Packet pendingPacket = null;
	private NetworkState listener = null;
	public volatile boolean stopRequested = false;
	public volatile boolean closeRequested= false;
	public static boolean blocked = false;
	public boolean busy = false;
	public boolean forceSend = false;
	public int lastResponse = -1;
	
	public static DataOutputStream outputStream;
	public static volatile int activeThreads;
	public static int bytesWritten;

	static {
		new Packet("", null, (byte) 100);
		bytesWritten = 0;
		byte[] footer = { (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0x0F, (byte) 0 };
		byte[] header = {(byte)0x45, (byte)0x47, (byte)0x4E, (byte)00, (byte)01, (byte)00, (byte)00, (byte)01, (byte)02, (byte)00, (byte)00, (byte)00, (byte)00, (byte)01, (byte)01};
	}
	
	public PacketSender(NetworkState listener) {
		new Hashtable();
		new Vector();
		this.listener = listener;
		closeRequested = false;
		new Thread(this).start();
	}

	
	/**
	 * Holds one packet. A packet not yet taken is replaced by the newer one.
	 */
	public final synchronized void sendPacket(Packet packet) {
		stopRequested = false;
		pendingPacket = packet;
	}

	public final void close() {
		closeRequested = true;
	}
	
	public final void stop() {
		stopRequested = true;
	}
	

	public final void run() {
		synchronized (PacketSender.class) {
			activeThreads++;
		}
		while (!stopRequested) {
			// The static blocked flag holds back every sender unless forceSend is set.
			if ((pendingPacket != null && (!blocked || forceSend)) && !busy) {
				busy = true;
				Packet packet;
				// Taking and clearing the slot under the same lock as sendPacket keeps a packet
				// set meanwhile from being lost.
				synchronized (this) {
					packet = pendingPacket;
					pendingPacket = null;
				}
				lastResponse = packet.execute();	
				// A response of 42, or a stop during the send, skips delivery.
				if (!stopRequested && lastResponse != 42) {
					NetworkState.deliverAnswer(packet);
				}
				lastResponse = -1;
				busy = false;
			}
	        // close() ends the loop after the current pass, so a packet taken in that pass is
	        // still sent.
	        if (closeRequested) {
	        	stopRequested = true;
	        }			

		}	

		// activeThreads counts live loops across all instances.
		synchronized (PacketSender.class) {
			activeThreads--;
		}
	}
}
