/*
 * Runs a queue of SshTask objects in order over an Ssh connection's output stream. As an
 * SshListener, it captures the stream and starts the next task on connect, forwards each received
 * character to the current task, and drops the stream on disconnect. Tasks report back through
 * SshTask.Listener. Completion starts the next task with the previous task's response, while
 * cancel, error or timeout sets stopped and halts the run. Script listeners receive start, end,
 * failure and timeout events. Methods touching the task queue are synchronized on the script.
 */
package com.elrorio.inet.ssh;

import com.elrorio.util.Parameters;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SshScript implements SshListener, SshTask.Listener, Serializable {
    private static final long serialVersionUID = 453189999916319349L;
    private String endOfLine;
    private LinkedList<SshTask> tasks;
    /**
     * Index of the next task to run. Tasks before it have already started, and clear resets it to
     * 0.
     */
    private int nextTaskIndex;
    private transient List<SshScriptListener> listeners;
    private transient OutputStream out;
    private transient SshTask currentTask;
    private transient boolean stopped;


    public SshScript(Ssh ssh, String endOfLine) {
        this.endOfLine = endOfLine;
        this.tasks = new LinkedList<SshTask>();
        this.listeners = new CopyOnWriteArrayList<SshScriptListener>();
        // If already connected, the stream is captured now, so addTask can start a task without
        // waiting for a connected event.
        this.out = ssh.isConnected() ? ssh.getOutputStream() : null;
        ssh.addSshListener(this);
    }

    public SshScript(Ssh ssh) {
        this(ssh, null);
    }

    public synchronized void addTask(SshTask task) {
        Parameters.assertNotNull(task);

        // Checked before adding. A task added while the script is idle or finished starts at once,
        // but one added mid-run waits its turn.
        boolean completed = isComplete();

        tasks.add(task);

        if(connected() && completed) {
            activateNextTask();
        }
    }

    public synchronized SshTask getTask(String name) {
        for (SshTask task : tasks) {
            if(task.getName().equals(name)) {
                return task;
            }
        }
        return null;
    }

    public synchronized boolean isEmpty() {
        return tasks.isEmpty();
    }

    public synchronized boolean isComplete() {
        // An empty script counts as complete, since nextTaskIndex 0 is not below a size of 0 and
        // currentTask is null.
        return !tasksAvailable() && (currentTask == null || currentTask.isComplete());
    }

    public synchronized void clear() {
        tasks.clear();
        nextTaskIndex = 0;
    }

    public void addSshScriptListener(SshScriptListener listener) {
        Parameters.assertNotNull(listener);
        listeners.add(listener);
    }

    public void removeSshScriptListener(SshScriptListener listener) {
        listeners.remove(listener);
    }

    public synchronized void connected(SshConnectedEvent event) {
        out = ((Ssh) event.getSource()).getOutputStream();
        // Clearing stopped resumes the queue after a failure. The failed task is not retried,
        // because nextTaskIndex has already moved past it.
        stopped = false;
        activateNextTask();
    }

    public synchronized void disconnected(SshDisconnectedEvent event) {
        out = null;
    }

    public synchronized void dataReceived(SshDataReceivedEvent event) {
        if(currentTask == null || stopped) {
            return;
        }
        currentTask.onData(event.getDataChar());
    }

    public synchronized void onTaskCompleted(SshTask task) {
        // Ignores late callbacks from earlier tasks and any completion after the script has
        // stopped.
        if(task != currentTask || stopped) {
            return;
        }

        raiseEvent(new SshTaskEndEvent(this, currentTask));
        activateNextTask();
    }

    public synchronized void onTaskCancelled(SshTask task) {
        if(task != currentTask) {
            return;
        }

        stopped = true;
        raiseEvent(new SshTaskFailedEvent(this, currentTask));
    }

    public synchronized void onTaskError(SshTask task, Exception error) {
        if(task != currentTask) {
            return;
        }

        stopped = true;
        raiseEvent(new SshTaskFailedEvent(this, currentTask));
    }

    public synchronized void onTaskTimeout(SshTask task) {
        if(task != currentTask) {
            return;
        }

        stopped = true;
        raiseEvent(new SshTaskTimeoutEvent(this, currentTask));
    }

    private void activateNextTask() {
        if(tasksAvailable() && connected()) {
            SshTask previousTask = currentTask;
            currentTask = tasks.get(nextTaskIndex);
            nextTaskIndex++;
            raiseEvent(new SshTaskStartEvent(this,currentTask));
            // The first task receives an empty string as the prior response.
            currentTask.activate(this, out, previousTask != null ? previousTask.getResponse() : "", endOfLine);
        } else {
            // A null current task marks the script idle, and a later addTask or connected call
            // restarts it.
            currentTask = null;
        }
    }

    private boolean connected() {
        return out != null;
    }

    private boolean tasksAvailable() {
        return nextTaskIndex < tasks.size();
    }

    private void raiseEvent(SshScriptEvent event) {
        for (SshScriptListener listener : listeners) {
            event.accept(listener);
        }
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // listeners is transient, so it must be rebuilt here. out stays null, so no task runs
        // until connected is called.
        listeners = new CopyOnWriteArrayList<SshScriptListener>();
    }

}
