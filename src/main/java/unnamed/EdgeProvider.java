/*
 * Supplies the edges a caller works with; DEFAULT_EDGES returns only START, in a new array on each
 * call.
 */
package unnamed;

public interface EdgeProvider {
    public static final EdgeProvider DEFAULT_EDGES=new EdgeProvider() {
        @Override
        public Edge[] getEdges() {
            return new Edge[]{Edge.START};
        }
    };
    Edge[] getEdges();
    public static enum Edge{
        START,
        END,
        TOP,
        BOTTOM
    }
}
