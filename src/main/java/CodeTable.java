/** Common base of the deflate code tables */
public class CodeTable {

    public CodeTable(boolean fixed) {
    }
}
