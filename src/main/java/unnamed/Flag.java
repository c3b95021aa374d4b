/*
 * One-way, thread-safe done flag: once marked, it stays true.
 */
package unnamed;

public class Flag {
    private boolean done = false;

    synchronized public boolean isDone(){
        return done;
    }

    synchronized public void markDone(){
        done = true;
    }
}
