package com.pelvonia.asteria.warp.mc.client;

/**
 * Common base of the coordinator result items: an id, a name and an int status whose text
 * each subclass gives through getStatusString(int).
 */
public class Info
{
    private String id = null;
    private String name = null;
    private int status = -1;

    public Info()
    {
    }

    public Info(String id, String name, int status)
    {
        this.id = id;
        this.name = name;
        this.status = status;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public int getStatus()
    {
        return status;
    }

    protected void setId(String id)
    {
        this.id = id;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    protected void setStatus(int status)
    {
        this.status = status;
    }

    /**
     * Text of the given status code; subclasses name their own codes.
     */
    public String getStatusString(int status)
    {
        return Integer.toString(status);
    }

    public String getStatusString()
    {
        return getStatusString(getStatus());
    }

    /**
     * Labels are right-aligned in 10 columns.
     */
    protected void appendString(StringBuilder buf)
    {
        appendString("%1$10s:", buf);
    }

    /**
     * One line each for id, name and status, each label formatted by fmt.
     */
    protected void appendString(String fmt, StringBuilder buf)
    {
        buf.append(String.format(fmt, "Id")).append(getId()).append('\n');
        buf.append(String.format(fmt, "Name")).append(getName()).append('\n');
        buf.append(String.format(fmt, "Status")).append(getStatusString()).append('\n');
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        appendString(buf);
        return buf.toString();
    }
}
