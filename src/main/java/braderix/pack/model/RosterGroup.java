package braderix.pack.model;

/**
 * 好友分组
 * 
 */
public class RosterGroup {

    private int id;

    private String name;

    public RosterGroup(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Groups are equal when their names match, whatever their ids, so GroupMgr can look a name up
     * with contains(new RosterGroup(0, name)). hashCode uses only the name to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RosterGroup) {
            String other = ((RosterGroup) o).getName();
            return name == null ? other == null : name.equals(other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

}
