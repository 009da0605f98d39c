/*
 * Stand-in for the Tableau Hyper API (com.tableau.hyperapi), a native database engine that no
 * registry serves. Only the members the tree calls are present. No engine runs: a .hyper
 * database is kept as a plain text file (standin.tableau.ExtractFile) that tests read back.
 */
package com.tableau.hyperapi;

import java.io.File;
import java.io.IOException;

import standin.tableau.ExtractFile;

/** A connection to a .hyper file; changes are written to the file as they are made. */
public class Connection implements AutoCloseable {
    private final ExtractFile file;
    private boolean open = true;

    public Connection(Endpoint endpoint, String database, CreateMode createMode) {
        if (endpoint == null) {
            throw new HyperException("No endpoint");
        }
        File f = new File(database);
        try {
            if (createMode == CreateMode.CREATE_AND_REPLACE || (createMode == CreateMode.CREATE_IF_NOT_EXISTS && !f.exists())) {
                file = ExtractFile.create(f);
                file.save();
            } else if (createMode == CreateMode.CREATE) {
                if (f.exists()) {
                    throw new HyperException("The database already exists: " + database);
                }
                file = ExtractFile.create(f);
                file.save();
            } else {
                if (!f.exists()) {
                    throw new HyperException("The database does not exist: " + database);
                }
                file = ExtractFile.read(f);
            }
        } catch (IOException e) {
            throw new HyperException("Cannot open the database " + database + ": " + e.getMessage());
        }
    }

    public Catalog getCatalog() {
        check();
        return new Catalog(this);
    }

    ExtractFile file() {
        check();
        return file;
    }

    void save() {
        try {
            file.save();
        } catch (IOException e) {
            throw new HyperException("Cannot write the database: " + e.getMessage());
        }
    }

    private void check() {
        if (!open) {
            throw new HyperException("The connection is closed");
        }
    }

    @Override
    public void close() {
        open = false;
    }
}
