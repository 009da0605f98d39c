package com.pelvonia.asteria.mc.webapi.util.configuration;

import com.pelvonia.asteria.iframework.res.ResourceManager;
import com.pelvonia.asteria.mc.webapi.writer.MCRoleConst;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * <p>Class used to manage the settings of the MC webapi authority definition JSON file.</p>
 */
public class MCAuthorityDefinitionJson extends PropertiesJsonConfiguration implements MCRoleConst
{
    /**
     * Reserved keys that hold node metadata. Every other key in a node is a child authority node
     * and must be a JSON object.
     */
    private List<String> AS_LIST = Arrays.asList(new String[] 
    	{
    	    "asversion",
    	    "asdata",
    	    "asrole",
    	    "asname",
    	    "asdescription"
    	});
    
    
    /**
     * Constructor.
     * @throws ConfigurationException Processing exception occurred
     */
    public MCAuthorityDefinitionJson() throws ConfigurationException
    {
        super("MC_AUTHORITY_DEFINITION_JSON");
    }
    
    /**
     * Returns the file name for display.
     * @return File name 
     */
    public static String getFileName()
    {
        return ResourceManager.getInstance().getDeployFileNameForExceptionMessage(
            "MC_AUTHORITY_DEFINITION_JSON");
    }
        
    @Override
    public void write() throws ConfigurationException
    {
        super.write();
    }
    
    public JSONObject getContents()
    {
        // Returns the held object itself, not a copy, so changes to it change this instance's
        // contents.
        return _jsonObject;
    }
    
    /**
     * Returns the authority IDs registered in the file as a list.
     * 
     * @return List of authority IDs
     */
    public List<String> getAuthList()
    {
        // IDs come in keySet iteration order, each parent before its descendants, and the list is
        // not sorted.
        List<String> authList = new ArrayList<String>(); 
        Set<String> keys = _jsonObject.keySet();
        for (String key:keys) 
        {
            if (AS_LIST.contains(key)) {
                continue;
            }
            String authPath = key;
            authList.add(authPath);
            JSONObject json = _jsonObject.getJSONObject(key);
            List<String> res = getKeys(authPath, json);
            authList.addAll(res);
        }
        
        return authList;
    }
    
    /**
     * Returns the permissions acquired from the file in a list sorted by prefix rank and authority ID.
     * 
     * @param language Language code used to select the caption and description
     * @return List of the following list (authority ID, authority name, description)
     */
    public List<List<String>> getAuthDataList(String language)
    {
        List<List<String>> authList = new ArrayList<List<String>>(); 
        Set<String> keys = _jsonObject.keySet();
        for (String key:keys) 
        {
            if (AS_LIST.contains(key)) {
                continue;
            }
            List<String> oneList = new ArrayList<String>();
            String authpath = key;
            oneList.add(authpath);
            JSONObject json = _jsonObject.getJSONObject(key);
            // asname and asdescription are arrays indexed by language; the index comes from
            // getLanguageIndex.
            String caption = json.getJSONArray("asname").getString(getLanguageIndex(language));
            oneList.add(caption);
            String description = json.getJSONArray("asdescription").getString(getLanguageIndex(language));
            oneList.add(description);
            authList.add(oneList);
            List<List<String>> res = getNextAuthData(authpath, json, language);
            authList.addAll(res);
        }
        
        // Sorting runs once over the whole flat list. Child IDs are ordered together with
        // top-level ones rather than kept under their parent.
        sortAuth(authList);
        
        return authList;
    } 
    
    
    /**
     * Sort list by authority ID and rank.
     * @param authList Authority List
     */
    private void sortAuth(List<List<String>> authList)
    {
        Comparator<List<String>> prefixComparator = (auth1, auth2) -> 
        {
            String auth1Name = auth1.get(0);
            String auth2Name = auth2.get(0);
            // Rank is the index of the first matching entry in AUTH_PREFIXES, so an ID that
            // matches several prefixes takes the earliest one. IDs that match none sort after all
            // ranked ones.
            int s1Rank = getAuthPrefixRank(auth1Name);
            int s2Rank = getAuthPrefixRank(auth2Name);
            if(s1Rank != s2Rank)
            {
                return Integer.compare(s1Rank, s2Rank);
            }
            // Within one rank, plain String order applies, e.g. "a_b" before "a_c".
            return auth1Name.compareTo(auth2Name);
        }; 
        authList.sort(prefixComparator);        
    }
    
    /**
     * Get the position of the identifier from the enclosed text.
     * @param s authorith ID
     * @return the order of ID prefix
     */
    private int getAuthPrefixRank(String s)
    {
        for(int i=0; i< AUTH_PREFIXES.length; i++)
        {
            if(s.startsWith(AUTH_PREFIXES[i]))
            {
                return i;
            }
        }
        return AUTH_PREFIXES.length;
    }
    
    /**
     * Returns the ability file structure obtained by intermediate nodes in a list.
     * 
     * @param baseKey The authority ID of the node that is recursively into
     * @param baseJson JSONObject for download from the next node
     * @return List of the following list (authority ID, authority name, description)
     */
    private List<List<String>> getNextAuthData(String baseKey, JSONObject baseJson, String language)
    {
        List<List<String>> res = new ArrayList<List<String>>();
            
        Set<String> keys = baseJson.keySet();
        for (String key:keys) 
        {
            if (AS_LIST.contains(key)) {
                continue;
            }
            // Child IDs join the path with "_". Key "b" under "a" becomes "a_b", and "c" below
            // that becomes "a_b_c".
            String authpath = baseKey + "_" + key;
            List<String> oneList = new ArrayList<String>();
            oneList.add(authpath);
            JSONObject json = baseJson.getJSONObject(key);
            String caption = json.getJSONArray("asname").getString(getLanguageIndex(language));
            oneList.add(caption);
            String description = json.getJSONArray("asdescription").getString(getLanguageIndex(language));
            oneList.add(description);
            res.add(oneList);
            List<List<String>> underList = getNextAuthData(authpath, json, language);
            res.addAll(underList);
        }
        
        return res;
    }

    /**
     * Returns the array reference number by language.
     * @param language Input language code
     * @return Location of the retrieval array
     */
    private int getLanguageIndex(String language)
    {
        // "ja" gives 0 and "zh" gives 2. Any other code, including null, gives 1. For Chinese to
        // resolve, the arrays must hold at least three entries.
        int res = 1;
        if (Locale.JAPAN.getLanguage().equals(language)) {
            res = 0;
        }
        else if (Locale.CHINESE.getLanguage().equals(language))  {
            res = 2;
        }
        return res;
    }
    
    /**
     * The intermediate nodes obtain the permission file structure in the format of List. Add a unique ID for each node.
     * 
     * @param baseKey The authority ID of the node that is recursively into
     * @param json JSONObject for download from the next node
     * @return List of authority IDs
     */
    private List<String> getKeys(String baseKey, JSONObject json)
    {
        List<String> res = new ArrayList<String>();
            
        Set<String> keys = json.keySet();
        for (String key:keys) 
        {
            if (AS_LIST.contains(key)) {
                continue;
            }
            // Uses the same "_" joining as getNextAuthData, so getAuthList and getAuthDataList
            // yield the same IDs.
            String authpath = baseKey + "_" + key;
            res.add(authpath);
            JSONObject subJson = json.getJSONObject(key);
            List<String> subRes = getKeys(authpath, subJson);
            res.addAll(subRes);
        }
        
        return res;
    }
}
