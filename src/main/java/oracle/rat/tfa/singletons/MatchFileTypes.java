/*
 * Builds, on the first getInstance call, the list of file types that
 * FileTypePatternXMLReader.processXML fills from Properties.fileTypesXml. setup then puts each
 * type into one component vector, and the first test that holds wins. Every getter returns the
 * field vector itself, so a change made by a caller is seen by all later callers.
 */
package oracle.rat.tfa.singletons;

import java.util.Vector;

import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.xml.FileTypePatternXMLReader;

/**
 * The file types of file_type_patterns.xml, read once on first use. Besides the full list, the
 * types are split by component into disjoint sets that FileEntity.setFileType tries in turn:
 * ODA, cell, DBWLM, ACFS, ASM (component ASM or a name containing "- ASM") and all the others.
 */
public class MatchFileTypes {

    static public MatchFileTypes getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final MatchFileTypes instance = new MatchFileTypes();
    }

    private Vector<FileType> fileTypes = new Vector<FileType>();
    private Vector<FileType> odaFileTypes = new Vector<FileType>();
    private Vector<FileType> cellExadataFileTypes = new Vector<FileType>();
    private Vector<FileType> dbwlmFileTypes = new Vector<FileType>();
    private Vector<FileType> acfsFileTypes = new Vector<FileType>();
    private Vector<FileType> asmFileTypes = new Vector<FileType>();
    private Vector<FileType> nonAsmFileTypes = new Vector<FileType>();

    private MatchFileTypes() {
        setup();
    }

    private void setup() {
        Output.printTrace("Start Read file type patterns XML : " + Properties.fileTypesXml, 3);
        // The reader fills the vector passed in, and the split below sees only what it added.
        FileTypePatternXMLReader.processXML(fileTypes, Properties.fileTypesXml);

        for (FileType ft : fileTypes) {
            // The component is trimmed and upper-cased, so " asm " counts as "ASM". A null
            // component becomes empty and can only reach the name test or the last group.
            String comp = (ft.getComponent() == null) ? "" : ft.getComponent().trim().toUpperCase();
            String name = (ft.getName() == null) ? "" : ft.getName();

            // startsWith accepts any component beginning with ODA. The order of tests matters: a
            // CELL type whose name contains "- ASM" stays in the cell group.
            if (comp.startsWith("ODA")) {
                odaFileTypes.add(ft);
            } else if (comp.equals("CELL")) {
                cellExadataFileTypes.add(ft);
            } else if (comp.equals("DBWLM")) {
                dbwlmFileTypes.add(ft);
            } else if (comp.equals("ACFS")) {
                acfsFileTypes.add(ft);
            } else if (comp.equals("ASM") || name.contains("- ASM")) {
                asmFileTypes.add(ft);
            } else {
                // Everything not caught above, including types with a null component and a name
                // without "- ASM".
                nonAsmFileTypes.add(ft);
            }
        }
        Output.printTrace("End Read file type patterns XML : " + fileTypes.size() + " file types", 3);
    }

    /**
     * Every file type, in file order.
     */
    public Vector<FileType> getFileTypes() {
        return fileTypes;
    }

    public Vector<FileType> getODAFileTypes() {
        return odaFileTypes;
    }

    public Vector<FileType> getCellExadataFileTypes() {
        return cellExadataFileTypes;
    }

    public Vector<FileType> getDBWLMFileTypes() {
        return dbwlmFileTypes;
    }

    public Vector<FileType> getACFSFileTypes() {
        return acfsFileTypes;
    }

    public Vector<FileType> getASMFileTypes() {
        return asmFileTypes;
    }

    public Vector<FileType> getNonASMFileTypes() {
        return nonAsmFileTypes;
    }
}
