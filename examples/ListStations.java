import com.jaltatia.eagle.connection.ConnectionManager;
import com.jaltatia.eagle.connection.parameter.ConnectionProfile;
import com.jaltatia.eagle.device.ossi.OssiConnection;
import com.jaltatia.eagle.device.ossi.OssiTableData;
import com.jaltatia.eagle.device.ossi.OssiTarget;

import java.util.Vector;

/**
 * Example: logs in to a switch over SSH with a password, lists its stations, logs out.
 * java -cp 'target/classes:target/lib/*' examples/ListStations.java host port user password
 */
public class ListStations {

    /** One "extension name" line per station. */
    static class Stations extends OssiTableData {
        Stations(OssiTarget ossi) {
            super(ossi, "list station", new String[] { "0001ff00", "0002ff00" });
        }

        protected Object processRow(String[] row, boolean firstRow, boolean lastRow) {
            return row[0] + " " + row[1];
        }
    }

    public static void main(String[] args) throws Exception {
        ConnectionManager cm = new ConnectionManager(new ConnectionProfile());
        cm.setNetworkHost(args[0], args[1]);
        cm.setLoginPassword(args[2], args[3]);
        cm.open();                      // learns the login type
        if (!cm.isPwdLogin())
            throw new IllegalStateException(args[2] + " is no password login");
        cm.open();                      // carries the password
        OssiConnection ossi = new OssiConnection(cm);

        Vector stations = new Stations(ossi).retrieve();
        for (int i = 0; i < stations.size(); i++)
            System.out.println(stations.get(i));

        ossi.autoLogout();
        ossi.close();
        System.exit(0);
    }
}
