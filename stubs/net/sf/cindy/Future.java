// Stand-in for the outside networking library's Future, written from the app's calls
// (LoginTask: client.start()/stop() then complete(), complete(timeout), isSucceeded()).
// Client starts and stops synchronously, so a Future is already done when it is returned.
package net.sf.cindy;

public class Future {
    private final boolean succeeded;

    public Future(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public void complete() {
    }

    public void complete(long timeoutMs) {
    }

    public boolean isSucceeded() {
        return succeeded;
    }
}
