/*
 * Identifies a project by owner name and project name: equality, hashing and ordering use only
 * those two values, and the hash is computed once in the constructor from "owner.name". The file
 * name and the cache type are extra attributes that can be changed after construction without
 * affecting identity, which keeps ids usable as keys in hash sets such as the compiler's set of
 * in-progress projects.
 */
package com.pelvonia.asteria.flowengine2.flow;

import java.io.Serializable;

public class ProjectId implements Comparable<ProjectId>, Serializable
{

    /**
     * CacheType=falseに対応する内部値
     */
    public static final int CACHE_FALSE = 0;

    /**
     * CacheType=trueに対応する内部値
     */
    public static final int CACHE_TRUE = 1;

    /**
     * CacheType=alwaysに対応する内部値
     */
    public static final int CACHE_ALWAYS = 2;

    /**
     * CacheType=initに対応する内部値
     */
    public static final int CACHE_INIT = 3;

    private String _ownerName;
    private String _name;
    private String _fileName;
    private int _hash;
    /**
     * New ids use the true cache type until a CacheType property changes it.
     */
    private int _cache = CACHE_TRUE;
    
    static final long serialVersionUID = -3603597758806254504L;
    
    public static String cacheTypeToString(int cache)
    {
        switch ( cache )
        {
        case CACHE_FALSE:
            return "false";
        case CACHE_ALWAYS:
            return "always";
        case CACHE_INIT:
            return "init";
        default:
            // Values other than 0, 2 and 3 are shown as "true".
            return "true";
        }
    }
    
    public static int strToCacheType(String str)
    {
        // str must not be null; unmatched text, including "true", maps to CACHE_TRUE.
        if ( str.equals("false") )
            return CACHE_FALSE;
        else if ( str.equals("always") )
          return CACHE_ALWAYS;
        else if ( str.equals("init") )
            return CACHE_INIT;
        else
            return CACHE_TRUE;
    }
    
    public ProjectId(String userName, String name)
    {
        _ownerName = userName;
        _name = name;
        // Neither name has a setter, so the stored hash stays consistent with equals.
        _hash = toString().hashCode();
    }

    public String getOwnerName()
    {
        return _ownerName;
    }

    public String getName()
    {
        return _name;
    }

    public void setFileName(String fileName)
    {
        _fileName = fileName;
    }
    
    public String getBaseDirectory()
    {
        if ( _fileName == null )
            return null;
        // Returns the text before the last '/', so "dir/sub/p.xml" gives "dir/sub", while a name
        // with no '/' gives null.
        int idx = _fileName.lastIndexOf('/');
        return (idx==-1)?
                null:_fileName.substring(0, idx);
    }
    
    public boolean isCache()
    {
        // Every cache type except false counts as caching.
        return _cache != ProjectId.CACHE_FALSE;
    }

    public int getCacheType()
    {
        return _cache;
    }

    public void setCacheType(int cache)
    {
        _cache = cache;
    }

    public String getFileName()
    {
        return _fileName;
    }

    @Override
    public String toString()
    {
        return _ownerName + "." + _name;
    }

    @Override
    public int hashCode()
    {
        return _hash;
    }

    @Override
    public boolean equals(Object o)
    {
        if ( o == this )
            return true;
        if ( o instanceof ProjectId )
        {
            ProjectId id = (ProjectId)o;
            // Two ids with different file names or cache types are still equal.
            return _ownerName.equals(id._ownerName) && _name.equals(id._name);
        }
        return false;
    }


    @Override
    public int compareTo(ProjectId pi)
    {
        // Ordered by owner name, then by project name.
        int ret = _ownerName.compareTo(pi._ownerName);
        if ( ret != 0 )
            return ret;
        return _name.compareTo(pi._name);
    }
}
