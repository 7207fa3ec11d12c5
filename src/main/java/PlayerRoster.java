/*
 * Keeps the room's player list from a packet as parallel arrays of name, status and skill, indexed
 * by actor number and grown on demand. handleEvent applies later event codes to these arrays or to
 * NetworkState's polling settings. sendName queues a packet carrying the username. The constructor
 * also starts the poll interval from the current pollFreq.
 */
import java.util.Hashtable;

public final class PlayerRoster {
    public static final Integer DEFAULT_LIMIT = new Integer(15);
    public int maxIndex;
    public String[] names;
    public int[] statuses;
    public int[] skills;
    private NetworkHub session;
    public String username;

    public PlayerRoster(Packet packet, NetworkHub session) {
        username = (String) packet.get(NetworkState.KEY_USERNAME);
        this.session = session;
        ((Integer) packet.get(NetworkState.KEY_ROOM_ID)).intValue();
        maxIndex = ((Integer) packet.get(NetworkState.KEY_MAX_ACTOR)).intValue();
        // One slot per actor number from 0 to maxIndex; a maxIndex of 7 gives 8 slots.
        names = new String[maxIndex + 1];
        statuses = new int[maxIndex + 1];
        skills = new int[maxIndex + 1];
        ((Integer) packet.get(NetworkState.KEY_ROOM_STATE)).intValue();
        String[] entries = (String[]) packet.get(NetworkState.KEY_ACTOR_LIST);

        // each entry is four strings: index, name, status, skill
        for (int i = 0; i < entries.length; i += 4) {
            // Needs a multiple of four strings, with the index, status and skill entries holding
            // decimal numbers; otherwise parsing or indexing throws and construction fails.
            setEntry(Integer.valueOf(entries[i]).intValue(), entries[i + 1],
                    Integer.valueOf(entries[i + 2]).intValue(), Integer.valueOf(entries[i + 3]).intValue());
        }

        NetworkState.pollInterval = NetworkState.pollFreq;
    }

    /**
     * When index is past the end, all three arrays grow to exactly index plus 1 and the old
     * entries are copied. Length 8 and index 10 give length 11, with slots 8 and 9 left null and
     * 0. A repeated index overwrites the earlier entry.
     */
    public final void setEntry(int index, String name, int status, int skill) {
        if (index >= names.length) {
            String[] grownNames = new String[index + 1];
            System.arraycopy(names, 0, grownNames, 0, names.length);
            names = grownNames;
            int[] grownStatuses = new int[index + 1];
            System.arraycopy(statuses, 0, grownStatuses, 0, statuses.length);
            statuses = grownStatuses;
            int[] grownSkills = new int[index + 1];
            System.arraycopy(skills, 0, grownSkills, 0, skills.length);
            skills = grownSkills;
        }

        names[index] = name;
        statuses[index] = status;
        skills[index] = skill;
    }

    public final void handleEvent(int event, Hashtable params) {
        switch (event) {
            case 0: {
                int actorNr;
                // Events 0, 1 and 2 set the actor's status to 1, 2 and 3; actor numbers past the
                // arrays are ignored rather than growing them.
                if ((actorNr = ((Integer) params.get("ActorNr")).intValue()) < statuses.length) {
                    statuses[actorNr] = 1;
                }
            }
            break;
            case 1: {
                int actorNr;
                if ((actorNr = ((Integer) params.get("ActorNr")).intValue()) < statuses.length) {
                    statuses[actorNr] = 2;
                }
            }
            break;
            case 2: {
                int actorNr;
                if ((actorNr = ((Integer) params.get("ActorNr")).intValue()) < statuses.length) {
                    statuses[actorNr] = 3;
                }
            }
            break;
            // Events 3 and 4, and any code not listed, change nothing.
            case 3:
                break;
            case 5:
                // Event 5 adds or replaces an actor with status 1, growing the arrays when needed.
                setEntry(((Integer) params.get("ActorNr")).intValue(), (String) params.get("Username"), 1,
                        ((Integer) params.get("Skill")).intValue());
                break;
            case 4:
                break;
            case 53: {
                int value;
                // Event 53 updates the three polling settings; a negative value leaves that
                // setting unchanged.
                if ((value = ((Integer) params.get("PollFreq")).intValue()) >= 0) {
                    NetworkState.pollFreq = value;
                }

                if ((value = ((Integer) params.get("PollIdle")).intValue()) >= 0) {
                    NetworkState.pollIdle = value;
                }

                if ((value = ((Integer) params.get("PollMult")).intValue()) >= 0) {
                    NetworkState.pollMult = value;
                }
            }
            break;
        }
    }

    public final void sendName() {
        Packet packet;
        (packet = new Packet(session.routerUrl, session.secretKey, (byte) 30)).put(NetworkState.KEY_USERNAME, username);
        NetworkState.queue.addElement(packet);
    }
}
