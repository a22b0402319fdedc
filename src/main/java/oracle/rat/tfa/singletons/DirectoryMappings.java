package oracle.rat.tfa.singletons;

import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.TFADirectoryManager;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Output;

/**
 * Cached directory mappings, loaded once on first use through the holder class.
 */
public class DirectoryMappings {

    
    static public  DirectoryMappings getInstance() {
        
        return SingletonHolder.instance;
    }
    private static class SingletonHolder {

        private static final DirectoryMappings instance =
                new DirectoryMappings();
    }

    /**
     * Field initializers run before this body, so setup() replaces the empty Vector rather than
     * being overwritten by it.
     */
    private DirectoryMappings() {
        // Load the directory mappings in an array.
        setup();
    }
    
    private Vector<DirectoryMappingType> directoryMappings = new Vector<DirectoryMappingType>();
    private boolean setupComplete = false;

    public Vector<DirectoryMappingType> getDirectories() {
        return directoryMappings;
    }

    // Load the directory mappings in an array. Only if the data has not
    // already been loaded.
    private void setup() {
        if (!setupComplete) {
            Output.printTrace("Start setting up array of directoryMappings", 3);
            directoryMappings = TFADirectoryManager.getDirectoryMappings();
            setupComplete = true;
            Output.printTrace("Done setting up array of directory mappings", 3);
        }
    }
    
    //Reset the directoryMappings
    public void resetMappings (){
        // Swaps in a new Vector. Callers holding the one from getDirectories keep the old
        // contents.
        directoryMappings = TFADirectoryManager.getDirectoryMappings();
    }

    // Display the directoryMappings for debug only.
    public void dump() {
        Iterator<DirectoryMappingType> iter =
            directoryMappings.iterator();
        while (iter.hasNext()) {
            DirectoryMappingType dt =  iter.next();
            Output.print(dt.directoryPath);
        }
    }
    
    public DirectoryMappingType lookForDirectory(String file) {

        // First we make sure that the directory mappings are setup.
        // This might have little overhead as the code checks a flag
        // to make sure that this part is not being done over and over again.
        setup();

        // Convert all backslashes to forward slashes on Windows
        String modifiedFileString = file.replaceAll("\\\\", "/");

        // The longest matching directory path wins
        Iterator<DirectoryMappingType> it = directoryMappings.iterator();
        // Starts below any length, so the first match is always taken; on equal lengths the
        // earlier entry stays, because the comparison is strict.
        int longestLength = Integer.MIN_VALUE;
        DirectoryMappingType found = null;

        while (it.hasNext() ) {
          DirectoryMappingType ds = it.next();
          // Matches the path anywhere in the file string, not only as a prefix. For
          // "/u01/app/log/x.trc", "/u01/app/log" (12 chars) wins over "/u01/app" (8).
          if ((modifiedFileString.contains(ds.directoryPath)) && 
            
              (longestLength < ds.directoryPath.length())) {
            longestLength = ds.directoryPath.length();
            found = ds;
          }
        }

            // Null when no mapping path occurs in the file string.
            if (found != null) {
                // We found the directory. Return its mapping
                return found;
            } else {
                // We did not find the directory
                return null;
            }

        }
        
  // Returns true if the directory is no longer among the mappings
  public boolean lookForDeletedDirectory(String dirName) {

        // First we make sure that the directory mappings are setup.
        // This might have little overhead as the code checks a flag
        // to make sure that this part is not being done over and over again.
        setup();

        Iterator<DirectoryMappingType> it = directoryMappings.iterator();
        // True means the name was not found. An empty mapping list gives true. The match must be
        // exact, with no slash conversion.
        boolean missing = true;

        while (it.hasNext() ) {
          DirectoryMappingType ds = it.next();
          if (dirName.equals(ds.directoryPath)) {
              missing = false;
              break;
          }
        }

         return missing;
        
        }
    

}
