package unnamed;

/**
 * Both accessors lock on this instance, so markDone on one thread is seen by isDone on another.
 */
public class Flag {
    private boolean flag = false;

    synchronized public boolean isDone(){
        return flag;
    }

    synchronized public void markDone(){
        flag = true;
    }
}
