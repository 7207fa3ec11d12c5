/**
 * The numbers that Packet shares with the Neutron router: each packet's
 * invocation id, and the parameter keys of the body and of the result code.
 */
public final class Protocol {

	/** The invocation id the next packet gets. */
	public static short nextInvocation = 0;

	/** The key of a packet's body bytes (its secret key, where it has one). */
	public static final Byte bodyKey = new Byte((byte) 1);

	/** The key of the result code in an answer: 0 done, otherwise the router's refusal. */
	public static final Byte resultKey = new Byte((byte) 0);
}
