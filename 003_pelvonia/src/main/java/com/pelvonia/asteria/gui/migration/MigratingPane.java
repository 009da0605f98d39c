/*
 * Shows a migration in progress as a heading, a status line and a progress bar. migrate() starts a
 * fresh worker on the tool and registers this pane for its property changes. propertyChange turns
 * each MigrationEvent into label text or a bar value and forwards it to the optional listener.
 * cancel() stops and detaches the current worker, and migrate() calls it first, so at most one
 * worker feeds this pane at a time.
 */
package com.pelvonia.asteria.gui.migration;

import com.pelvonia.asteria.gui.resource.Resource;

import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SpringLayout;

/**
 * Shows the progress of a running migration.
  */
class MigratingPane extends JComponent 
implements PropertyChangeListener {
    
    private JLabel _information;
    private JProgressBar _bar;
    /**
     * Null before the first migrate() and after cancel().
     */
    private MigrationWorker _worker = null;
    private MigrationTool.MigrationListener _listener = null;
    private MigrationTool _tool;
    /**
     * Both path fields stay null if reading them fails in the constructor.
     */
    private String _installPath = null;
    private String _userPath = null;
    

    public MigratingPane(Font textfont, MigrationTool tool) {
        _tool = tool;
        SpringLayout layout = new SpringLayout();
        setLayout(layout);
        try {
            _userPath = tool.getUserDirPath();
            _installPath = tool.getInstallDir().getCanonicalPath();
        } catch (Exception ex) { }
        
        String str = MigrationPane.toHtmlString(Resource.getString("Migration.PROCESS"));
        
        JLabel comment = new JLabel(str);
        comment.setFont( new Font(textfont.getFamily(),  Font.PLAIN, 18));
        JLabel navi = new JLabel("Migrating ....");
        _information = navi;
        navi.setFont( textfont  );
        JProgressBar bar = new JProgressBar();
        _bar = bar;

        add(comment);
        add(navi);
        add(bar);
        // The heading hangs 36 pixels below the top and the bar sits 12 pixels above the bottom
        // edge. The status line sits 12 pixels above the bar, and all three are 4 pixels in from
        // the left.
        layout.putConstraint(SpringLayout.WEST, navi, 4, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.WEST, comment, 4, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.WEST, bar, 4, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, bar, -4, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.NORTH, comment, 36, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.SOUTH, bar, -12, SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.SOUTH, navi, -12, SpringLayout.NORTH, bar);

    }
    
    
    public void migrate() {
        // Detaches any earlier worker, so its late events cannot reach this pane.
        cancel();
        _worker = new MigrationWorker(_tool);
        _worker.addPropertyChangeListener(this);
        _worker.execute();
    }
    
    
    public void cancel() {
        if (_worker != null) {
            // Only a worker that is still running gets cancelled; a finished one is just detached.
            if (!_worker.isDone() && !_worker.isCancelled()) _worker.cancel(true);
            _worker.removePropertyChangeListener(this);
            _worker = null;
        }
    }
    
    
    /**
     * Strips the install path and then the user path from the text; null or empty text gives "".
     */
    private String toInformationString(String original) {
        if (original == null || original.length() == 0) return "";
        String ret = original;
        if (_installPath != null) {
            ret = original.replace(_installPath, "");
        }
        if (_userPath != null) {
            ret = ret.replace(_userPath, "");
        }
        return ret;
    }
    
    
    public void propertyChange(PropertyChangeEvent event) {
        // Only events named "migrationProperty" are handled, and they carry a MigrationEvent as
        // their new value.
        if ("migrationProperty".equals(event.getPropertyName())) {
            MigrationEvent me = (MigrationEvent)event.getNewValue();
            if (me.getState() == MigrationEvent.STATE_MESSAGE) {
                StringBuilder msg = new StringBuilder("<html>");
                // Each space becomes an HTML line break, so "Copying file.txt" shows as two lines.
                msg.append(me.getMessage().replace(" ", "<br/>")).append("</html>")
                        .toString();
                _information.setText(msg.toString());
                if (_listener != null) _listener.handleMessage(me);
            } else {
                // Message events are handled above because their percent is -1; every other state
                // sets the bar. At 100 the status line switches to the completion text.
                _bar.setValue(me.getPercent());
                if (me.getPercent() == 100) {
                    _information.setText(Resource.getString("Migration.COMPLETE"));
                }
                if (_listener != null) _listener.stateChanged(me);
            }
        }
    }
    
    
    /**
     * Sets the listener that is told about state changes and messages.
     */
    public void setMigrationListener(MigrationTool.MigrationListener listener) {
        _listener = listener;
    }
    
    
}
