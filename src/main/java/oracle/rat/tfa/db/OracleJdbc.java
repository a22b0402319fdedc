/*
 * Returns a JDBC connection to the TFA database, choosing the URL and user from
 * Properties.environment and using one password for both.
 */
package oracle.rat.tfa.db;

import java.sql.Connection;
import java.sql.DriverManager;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * This is class for connecting to TFA database
 */
public class OracleJdbc {

    private static String dbPass = "<DB_PASSWORD>";
    /**
     * Get database connection
     * 
     * @return database connection object
     */
    public static Connection getConnection()
    {
        Connection connection = null;
        String DB_USER;
        String DB_URL;
        
        try
        {
            // PROD and DEV match case-insensitively. Any other value skips both branches and
            // leaves the connection null.
            if (Properties.environment.equalsIgnoreCase("PROD"))
            {
                DB_USER = "tfa_prod_user";
                DB_URL = "jdbc:oracle:thin:@db-prod.example:1521/prod.example";
                
                Output.print("Connecting to the Production Database");
                connection = DriverManager.getConnection(DB_URL, DB_USER, dbPass);
            }
            else if (Properties.environment.equalsIgnoreCase("DEV"))
            {
                DB_USER = "tfa_dev_user";
                DB_URL = "jdbc:oracle:thin:@db-dev.example:1521/dev.example";
                
                Output.print("Connecting to the Development Database");
                connection = DriverManager.getConnection(DB_URL, DB_USER, dbPass);
            }
        }
        catch (Exception e)
        {
            // Driver failures are only logged, with no exception detail, and the method still
            // returns normally.
            Output.print("OracleJdbc : Encountered exception in trying to get connection to database");
        }
        // Callers must check for null, which comes back for an unknown environment or after any
        // failure; a returned connection is theirs to close.
        return connection;
    }
}
