/*
 * Supplies the text for engine log and error messages as a Java resource bundle, mapping decimal
 * message numbers to template strings. Callers look a message up through the standard
 * ResourceBundle API by the number's string form, and ListResourceBundle builds its key map from
 * the table the first time a lookup needs it. The templates hold numbered %1, %2 tokens that this
 * class returns unchanged, so filling them in is left to the code that reads the message. Numbers
 * are grouped by subsystem in bands such as startup, projects, execute settings, checkpoint, and
 * retry and recovery services, with failures from 1001 upward.
 */
package com.pelvonia.asteria.flowengine2.resource;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle finds this class by its fully qualified name and creates it through the
 * implicit public no-argument constructor, so the class must stay public with that constructor
 * available. Because the name has no locale suffix, it serves as the base bundle: any locale
 * without a more specific bundle of the same base name falls back to these strings.
 */
public class EngineInfoResourceBundle extends ListResourceBundle {
    /**
     * Widens the protected abstract hook of ListResourceBundle to public. Each row of the returned
     * array must be a two-element pair whose first element is a String key and whose second is the
     * value. ListResourceBundle throws NullPointerException while loading if any key or value is
     * null.
     */
    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself, not a copy. ListResourceBundle reads the array
        // once, on the first lookup or key enumeration, and caches the pairs in its own map.
        // Changes made to the array after that first read therefore do not show up in lookups on
        // this bundle instance.
        return contents;
    }

    /**
     * Every key is produced by Integer.toString, so message 101 is stored under "101". A caller
     * with the int 101 must convert it the same way, because "0101" or " 101" would not match. The
     * numbering has gaps, such as 506, 2151 and everything between 3 and 21. A getString("506")
     * call finds no entry here, falls through to any parent bundle, and otherwise throws
     * MissingResourceException. The index in a token decides which argument goes where, not the
     * token's position in the text. Entry 514 places %2 before %1, and entry 22 expects three
     * arguments for its [%1][%2][%3]. Entry 181 contains a literal newline between the envelope
     * label and its body. Entries 801 and 802 are character set names rather than log messages,
     * and entries 128, 2721 and 2722 are written in Japanese while the rest are in English.
     */
    static final Object[][] contents = {
        {Integer.toString(1), "************ Starting Flow Engine ************"},
        {Integer.toString(2), "Started Flow Engine"},
        {Integer.toString(3), "************ Stopped Flow Engine ************"},

        {Integer.toString(21), "Library modified : %1"},
        {Integer.toString(22), "EncodingManager : [%1][%2][%3]"},

        {Integer.toString(61), "Registered component : %1(%2)"},
        {Integer.toString(62), "Registered %1 component(s) : %2"},
        {Integer.toString(63), "No component license : %1"},

        {Integer.toString(81), "Registered mapper function : %1(%2)"},
        {Integer.toString(82), "Registered %1 mapper function(s) : %2"},
        {Integer.toString(83), "No mapper function license : %1"},

        {Integer.toString(101), "Registered project : %1"},
        {Integer.toString(102), "Registered %1 project(s)."},
        {Integer.toString(103), "Released project : %1"},
        {Integer.toString(104), "Saved project registration file : %1"},
        {Integer.toString(105), "Read project registration file : %1"},
        {Integer.toString(106), "Project saved to cache : %1"},
        {Integer.toString(107), "Saved %1 project(s) to cache."},
        {Integer.toString(108), "Removed project from cache : %1"},
        {Integer.toString(109), "Cleared project cache."},
        {Integer.toString(110), "Imported project : %1"},
        {Integer.toString(111), "Function saved to cache : [%1][%2][%3]"},
        {Integer.toString(112), "Removed invalid function from cache : [%1][%2][%3]"},
        {Integer.toString(113), "File saved to cache : [%1][%2][%3]"},
        {Integer.toString(114), "Project cache overflow : [%1][%2]"},

        {Integer.toString(121), "Registered Execute settings : %1"},
        {Integer.toString(122), "Removed execute settings : %1"},
        {Integer.toString(123), "Read execute settings registration file : %1"},
        {Integer.toString(124), "Registered %1 execute settings."},
        {Integer.toString(125), "Updated execute settings : %1"},
        {Integer.toString(126), "Imported execute settings : %1"},
        {Integer.toString(127), "Execute settings checkpoint."},
        {Integer.toString(128), "実行設定登録ファイルを復元しました: %1"},

        {Integer.toString(144), "Session does not exist : %1"},

        {Integer.toString(161), "Updated configuration file : [%1][%2]"},
        {Integer.toString(162), "Reloaded HttpContext settings : %1"},

        {Integer.toString(181), "SOAPEnvelope(%1) :\n%2"},

        {Integer.toString(201), "FlowClient logged in : [%1][%2]"},
        {Integer.toString(202), "FlowClient logged out : [%1][%2]"},
        {Integer.toString(203), "FlowClient called method : %1"},
        {Integer.toString(204), "File deleted : %1"},
        {Integer.toString(205), "Cleared user information from cache."},
        {Integer.toString(206), "Can't file deleted : %1"},
        {Integer.toString(207), "High Capacity Stream log files have been deleted."},
        {Integer.toString(208), "High Capacity Stream log file can't be deleted : %1"},

        {Integer.toString(301), "HTTP Request : %1"},
        {Integer.toString(302), "SOAP Request : [%1][%2]"},
        {Integer.toString(303), "Schedule Request : %1"},
        {Integer.toString(304), "Polling Request : %1. %2"},
        {Integer.toString(305), "Skip polling : %1. %2"},
        {Integer.toString(306), "FTP Request : [%1.%2][%3]"},

        {Integer.toString(401), "Start recovery: %1"},
        {Integer.toString(402), "Recovery succeeded: %1"},
        {Integer.toString(403), "Recovery failed : %1"},
        {Integer.toString(404), "Found recovery file : %1"},
        {Integer.toString(405), "Recovery is unnecessary : %1"},
        {Integer.toString(406), "Register recovery retry: %1: Integerval=%2: RetryCount=%3"},
        {Integer.toString(407), "Send recovery notify mail: %1: %2"},
        {Integer.toString(408), "Transaction error"},
        {Integer.toString(409), "Recovery succeeded"},
        {Integer.toString(410), "Recovery failed"},
        {Integer.toString(411), "Startup recovery"},

        {Integer.toString(501), "A CheckPoint RDB Connection : %1"},
        {Integer.toString(502), "A CheckPoint store path: %1"},
        {Integer.toString(503), "The directory created for CheckPoint : %1"},
        {Integer.toString(504), "The CheckPoint was initialized"},
        {Integer.toString(505), "Created a table for the checkpoint : %1"},
        {Integer.toString(507), "The CheckPoint was put : %1"},
        {Integer.toString(508), "The CheckPoint was updated : %1"},
        {Integer.toString(509), "The CheckPoint was deleted : %1"},
        {Integer.toString(510), "Start the CheckPoint maintenance"},
        {Integer.toString(511), "The CheckPoint table was purged : %1"},
        {Integer.toString(512), "The CheckPoint directory was purged : %1"},
        {Integer.toString(513), "Finished the CheckPoint maintenance"},
        {Integer.toString(514), "Request's checkpoint status was adjusted[%2] : %1"},
        {Integer.toString(515), "The server which executes the CheckPoint has been updated. : %1"},
        {Integer.toString(516), "There are multiple tables with the same name for saving CheckPoint.：%1"},
        {Integer.toString(517), "When the CheckPoint saving table is being maintained, an exception is thrown.: %1"},

        {Integer.toString(520), "The server status has been changed to \"Stop\"."},
        {Integer.toString(521), "The server has been deleted. : %1"},
        {Integer.toString(522), "The CheckPoint service didn't stop normally."},
        {Integer.toString(523), "The CheckPoint Service has been terminated in force."},
        {Integer.toString(524), "The CheckPoint Serivice has been terminated."},
        {Integer.toString(525), "An exception was thrown when the CheckPoint service was terminating. : %1"},
        {Integer.toString(526), "An exception was thrown when the CheckPoint Service was retrying. : %1"},
        {Integer.toString(527), "The server has been deleted. : %1"},

        {Integer.toString(531), "The retry service [%1] started at 2-second interval."},
        {Integer.toString(532), "The retry service [%1] has ended."},
        {Integer.toString(533), "Execute retry.：%1"},
        {Integer.toString(534), "Wait until the retry request queue is free. : %1"},
        {Integer.toString(535), "Wait until the retry request queue is free × %1 : %2"},
        {Integer.toString(536), "Retry the request.：%1/%2"},

        {Integer.toString(541), "Heartbeat service is started with 1-second execution interval."},
        {Integer.toString(542), "The heartbeat service ended."},
        {Integer.toString(543), "Heartbeat is executed."},
        {Integer.toString(544), "Multiple server tables are found.：%1"},
        {Integer.toString(545), "Inform %1 other servers to upgrade version. "},

        {Integer.toString(551), "The server recovery service is started with 1-second interval."},
        {Integer.toString(552), "The server recovery service ended."},
        {Integer.toString(553), "The server recovery is executed."},
        {Integer.toString(554), "%1 Recovered requests with table.：%2 "},
        {Integer.toString(555), "The server has been recovered. : %1"},
        
        {Integer.toString(561), "The request recovery service is started with the 1-second interval."},
        {Integer.toString(562), "The request recovery service ended."},
        {Integer.toString(563), "Request recovery is executed."},
        {Integer.toString(564), "The request has been recovered. : %1"},
        {Integer.toString(565), "The next retry time of the request has been modified. : %1"},
        {Integer.toString(566), "Became the owner of the request.: %1"},

        {Integer.toString(601), "Multiple version tables are found.：%1"},

        {Integer.toString(701), "The version table has been created."},
        {Integer.toString(702), "The table for saving CheckPoint has been updated.：%1"},
        {Integer.toString(703), "The table for saving all CheckPoints has been updated."},
        {Integer.toString(704), "The information has been registered to the version table.：%1"},
        
        {Integer.toString(801), "utf-8"},
        {Integer.toString(802), "us-ascii"},

        {Integer.toString(901), "Object destroyed  : %1(%2)"},
        {Integer.toString(902), "Free memory : %1bytes"},
        {Integer.toString(903), "Running time : %1ms"},
        {Integer.toString(904), "The latest version number : %1"},

        {Integer.toString(1001), "Invalid ISD settings file parameter : [%1][%2]"},
        {Integer.toString(1002), "Invalid project registration file format : [%1][%2]"},
        {Integer.toString(1003), "Flow timed out before completing : %1"},

        {Integer.toString(1301), "Invalid cookie : %1"},

        {Integer.toString(1401), "It failded to update the server information while the Heartbeat service is being initialized."},
        {Integer.toString(1402), "The Heartbeat service throws an exception when it is initializing.: %1"},

        {Integer.toString(1501), "Failed to update the CheckPoint's table list.: %1"},
        {Integer.toString(1502), "The CheckPoint's configuration file doesn't exist.: %1"},
        {Integer.toString(1503), "An exception is thrown when the CheckPoint service is processing.: %1 %2"},

        {Integer.toString(2001), "Invalid file format : %1"},
        {Integer.toString(2002), "Super user does not have required \"run\" role : [su=%1][%2]"},
        {Integer.toString(2003), "Exception : %1"},
        {Integer.toString(2004), "File not found : %1"},

        {Integer.toString(2011), "Class definition not found. : %1"},

        {Integer.toString(2041), "User does not have required connection role : [%1][%2]"},

        {Integer.toString(2061), "Failure reading component's definition file: %1"},
        {Integer.toString(2062), "Failure registering component : %1(%2)"},
        {Integer.toString(2063), "Failure creating component : %1(%2)"},
        {Integer.toString(2064), "Can not find component : %1"},

        {Integer.toString(2081), "Failure reading mapper's function definition file : %1"},
        {Integer.toString(2082), "Failure registering mapper function : %1(%2)"},
        {Integer.toString(2083), "Failure creating mapper function : %1(%2)"},
        {Integer.toString(2084), "Can not find mapper function : %1"},

        {Integer.toString(2101), "Failure reading project registratin file : %1"},
        {Integer.toString(2102), "Failure saving project registration file : %1"},
        {Integer.toString(2103), "Failure registering project : %1(%2)"},
        {Integer.toString(2104), "Failure reading project file : %1(%2)"},
        {Integer.toString(2105), "Failure saving project file : %1"},
        {Integer.toString(2106), "Project name already exists : %1"},
        {Integer.toString(2107), "Deployment settings disabled : %1"},
        {Integer.toString(2108), "Project error by external variables changed : %1"},
        
        
        {Integer.toString(2121), "Required Deployment settings property not found : %1"},
        {Integer.toString(2122), "Deployment settings already exist : %1"},
        {Integer.toString(2123), "Can not find Deployment settings : %1"},
        {Integer.toString(2124), "Can not find Deplyoment (Scheduler) settings : %1"},
        {Integer.toString(2125), "Can not find Deployment (SOAP) settings : [%1][%2]"},
        {Integer.toString(2126), "Project not found. : %1"},
        {Integer.toString(2127), "Flow not found. : %1"},
        {Integer.toString(2128), "FlowName is not defined."},
        {Integer.toString(2129), "User not found : %1"},
        {Integer.toString(2130), "Failure getting user : %1"},
        {Integer.toString(2131), "Invalid Deployment URL settings : %1"},
        {Integer.toString(2132), "Failure reading execute settings registratin file : %1"},
        {Integer.toString(2133), "Failure saving execute settings registration file : %1"},
        {Integer.toString(2134), "Can not register trigger type : %1"},
        {Integer.toString(2135), "Can not find Deplyoment (%1) settings : %2"},
        {Integer.toString(2136), "Can not specified Deplyoment (%1) settings : %2"},
        {Integer.toString(2137), "Can not get Connection Manager : %1"},
        {Integer.toString(2138), "The trigger name already exist : %1"},
        
        {Integer.toString(2141), "Flow deployment request terminated : [%1][%2]"},

        {Integer.toString(2142), "Error deploying flow [%1] : %2"},
        {Integer.toString(2143), "Failure during flow [%1] deployment : %2"},
        {Integer.toString(2144), "Error accessing Scheduler : %1"},
        {Integer.toString(2145), "Flow, deployed by SOAP request, timed out before completing : [%1][%2]"},
        {Integer.toString(2146), "Start stream of the flow, deployed by SOAP request, is neither ParameterList nor XML : [%1][%2] %3"},
        {Integer.toString(2147), "Result stream of the flow, deployed by SOAP request, is neither ParameterList nor XML : [%1][%2] %3"},
        {Integer.toString(2148), "SOAP request parameters do not match the start stream of the flow : [%1][%2] %3"},
        {Integer.toString(2149), "Invalid RESTRequest : [%1][%2]"},
        {Integer.toString(2150), "SOAP request failed : %1"},
        {Integer.toString(2152), "Flow timed out before completing : %1"},
        {Integer.toString(2153), "HTTP direct execution is not allowed in this flow. : %1.%2"},
        {Integer.toString(2154), "Flow timed out before completing."},
        {Integer.toString(2155), "Execute settings is disabled."},
        {Integer.toString(2156), "HTTP direct execution is not allowed."},
        {Integer.toString(2157), "Execution settings not found or compilation error."},
        {Integer.toString(2158), "Execute settings can not execute by %1."},
        {Integer.toString(2159), "Invoke not allowed for login user： [LoginUser=%1][Flow=%2]"},

        {Integer.toString(2160), "Flow timed out before completing : %1"},
        {Integer.toString(2161), "Failure reading configuration file : %1"},
        {Integer.toString(2162), "Failure updating configuration file : [%1][%2]"},
        {Integer.toString(2163), "Can not remove context : %1"},

        {Integer.toString(2201), "Failure logging in FlowClient : [%1][%2]"},
        {Integer.toString(2202), "FlowClient not logged in : %1"},
        {Integer.toString(2203), "Can not find directory : %1"},
        {Integer.toString(2204), "Client is not logged in."},
        {Integer.toString(2205), "Client already logged in : %1"},
        {Integer.toString(2206), "Unknown command. : %1"},
        {Integer.toString(2207), "User does not have required role to execute command : %1"},

        {Integer.toString(2301), "Request is not running. : %1"},
        {Integer.toString(2302), "Request is not breakable. : %1"},

        {Integer.toString(2401), "Failure parsing email. : %1"},
        {Integer.toString(2402), "Failure parsing email attachment. : %1"},
        {Integer.toString(2403), "Failure connecting mailbox. : [%1][%2]"},

        {Integer.toString(2601), "Failure connecting message queue. : [%1][%2]"},
        {Integer.toString(2602), "Failure receiving message from queue. : [%1][%2]"},
        {Integer.toString(2603), "Failure removing message from queue. : [%1][%2]"},
        {Integer.toString(2604), "Failure createing stream data from JMS message: [%1][%2]"},

        {Integer.toString(2701), "CheckPoint Flow can not use for mail trigger : %1"},
        {Integer.toString(2702), "A CheckPoint RDB Connection is not exist : %1"},
        {Integer.toString(2703), "The directory for checkpoints was not able to be created : %1"},
        {Integer.toString(2704), "A file of request's data is not exist : %1"},
        {Integer.toString(2705), "Failed initialized the CheckPoint : %1"},
        {Integer.toString(2706), "A CheckPoint data is not exist : %1"},
        {Integer.toString(2707), "Failed delete a CheckPoint : %1"},
        {Integer.toString(2708), "Failed delete a CheckPoint : %1"},
        {Integer.toString(2709), "Failed create a WorkInfo : %1"},

        {Integer.toString(2710), "It failed to update the server which operates the CheckPoint. : %1"},
        {Integer.toString(2711), "You failed to change the server status."},
        {Integer.toString(2712), "You failed to delete the server. : %1"},
        {Integer.toString(2713), "The status has changed to \"preparing\". : %1"},
        {Integer.toString(2714), "The request status has become \"preparing\". : %1"},

        {Integer.toString(2715), "CheckPoint failed to terminate processing: %1"},
        {Integer.toString(2716), "CheckPoint faild read the configuration file.: %1"},
        {Integer.toString(2717), "CheckPoint's data file cannot be found."},
        {Integer.toString(2718), "An exception was thrown when the CheckPoint service was initializing.: %1 %2"},
        {Integer.toString(2719), "An exception was thrown when the CheckPoint service was terminating processing.: %1 %2"},
        {Integer.toString(2720), "When the CheckPoint service was going the terminating the Flow in force, an exception was thrown.: %1"},
        
        {Integer.toString(2721), "リトライ待ちステータスへ変更しました : %1"},
        {Integer.toString(2722), "リトライ待ちステータスへの変更に失敗しました : %1"},
        
        {Integer.toString(2723), "You failed to delete the server. : %1"},

        {Integer.toString(2801), "You failed to create a version table."},
        {Integer.toString(2802), "You failed to add a field to the table for saving the CheckPoint.：%1"},
        
        {Integer.toString(9001), "Failure starting FlowEngine : %1"},
        {Integer.toString(9002), "Flow Service License Not Effective"},
        {Integer.toString(9003), "Flow Service Enterprise License Not Effective"},

        {Integer.toString(9100), "Other servers inform that you need to upgrade the server version."},
        {Integer.toString(9101), "The server is being recivered by another server."},
        {Integer.toString(9102), "Your server finds that there is a server of new version."},
    };
}
