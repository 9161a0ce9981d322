// Stand-in for the outside networking library's Session, written from the app's one call:
// client.getSession().close() (RolliBotService).
package net.sf.cindy;

public interface Session {
    void close();
}
