package unnamed;

import java.util.ArrayList;

/**
 * The answer of the ticket calls: the user's tickets, or the messages of one ticket.
 */
public class TicketList {
    public ArrayList tickets;
}
