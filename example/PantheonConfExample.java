import fenreno.pantheonconf.PantheonConfFactory;

/**
 * Prints getProperty and propertyExist for each key named on the command line.
 */
public class PantheonConfExample {
    public static void main(String[] args) {
        PantheonConfFactory conf = PantheonConfFactory.getInstance();
        for (String key : args) {
            System.out.println(key + " = " + conf.getProperty(key) + " (exists: " + conf.propertyExist(key) + ")");
        }
    }
}
