package layout.edge;

/**
 * A mutable edge label layout that also keeps a path and flags.<br>
 *
 */
public class EdgeLayout extends EdgeLayoutBase 
implements EdgePort {
    private ChangeSource path;
    /**
     * Flags default to 0 and are copied along with the path when labels are duplicated.
     */
    private byte flags = 0;

    public ChangeSource getPath(){
        return this.path;
    }
    
    public void setPath(final ChangeSource newPath){
        this.path = newPath;
    }

    public void setFlags(byte flags){
        this.flags = flags;
    }

    public byte getFlags(){
        return flags;
    }
        
}
