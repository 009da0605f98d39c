/*
 * Defines a table of public int codes, grouped into numeric blocks, and one shared instance of
 * this MessageFormatByResource subclass. That instance is created eagerly during class
 * initialization from the string "APILOG" and a resource bundle named after this class, and
 * callers reach it through getInstance. Most codes come in _IN/_OUT pairs whose values differ by
 * one, and each area of names has its own hundred-number block, so every value in the table is
 * distinct. All the codes are compile-time constants, so classes that use them compile the numbers
 * into their own bytecode. Changing a value therefore means rebuilding those callers too.
 */
package com.pelvonia.asteria.mc.webapi.resource;

import java.util.ResourceBundle;

/**
 * Subclass of MessageFormatByResource whose own state is the single static instance below. Every
 * other member is a constant. Because the constructor is protected, code outside this package can
 * only create another instance through a subclass.
 */
public class LogInfo extends MessageFormatByResource {

	/**
	 * Codes in the 11xx block, the first of the table. Each _IN value is odd and its _OUT partner
	 * is the next even number, so AUTH_LOGIN_IN 1101 pairs with AUTH_LOGIN_OUT 1102. Keep values
	 * unique when adding codes: anything that receives only the int cannot tell two names with the
	 * same number apart.
	 */
	public final static int AUTH_LOGIN_IN = 1101;
	public final static int AUTH_LOGIN_OUT = 1102;
	public final static int AUTH_LOGOUT_IN = 1103;
	public final static int AUTH_LOGOUT_OUT = 1104;
	
	/**
	 * The 12xx block uses nine consecutive pairs, from 1201/1202 up to 1217/1218. The next free
	 * pair here starts at 1219.
	 */
	public final static int CALENDAR_LIST_IN = 1201;
	public final static int CALENDAR_LIST_OUT = 1202;
	public final static int CALENDAR_SHOW_IN = 1203;
	public final static int CALENDAR_SHOW_OUT = 1204;
	public final static int CALENDAR_CREATE_IN = 1205;
	public final static int CALENDAR_CREATE_OUT = 1206;
	public final static int CALENDAR_UPDATE_IN = 1207;
	public final static int CALENDAR_UPDATE_OUT = 1208;
	public final static int CALENDAR_DELETE_IN = 1209;
	public final static int CALENDAR_DELETE_OUT = 1210;
	public final static int CALENDAR_EXPORT_IN = 1211;
	public final static int CALENDAR_EXPORT_OUT = 1212;
	public final static int CALENDAR_EXPORT_ALL_IN = 1213;
	public final static int CALENDAR_EXPORT_ALL_OUT = 1214;
	public final static int CALENDAR_IMPORT_IN = 1215;
	public final static int CALENDAR_IMPORT_OUT = 1216;
	public final static int CALENDAR_NATIONAL_HOLIDAYS_LIST_IN = 1217;
	public final static int CALENDAR_NATIONAL_HOLIDAYS_LIST_OUT = 1218;

	/**
	 * The 13xx block is shared by the LOG_SYSTEM_, LOG_APPLICATION_ and LOG_PATH_ names. This
	 * first run covers 1301 to 1316.
	 */
	public final static int LOG_SYSTEM_FILE_LIST_IN = 1301;
	public final static int LOG_SYSTEM_FILE_LIST_OUT = 1302;
	public final static int LOG_SYSTEM_FILE_DOWNLOAD_IN = 1303;
	public final static int LOG_SYSTEM_FILE_DOWNLOAD_OUT = 1304;
	public final static int LOG_SYSTEM_FILE_DELETE_IN = 1305;
	public final static int LOG_SYSTEM_FILE_DELETE_OUT = 1306;
	public final static int LOG_SYSTEM_SCHEDULE_GET_IN = 1307;
	public final static int LOG_SYSTEM_SCHEDULE_GET_OUT = 1308;
	public final static int LOG_SYSTEM_SCHEDULE_SET_IN = 1309;
	public final static int LOG_SYSTEM_SCHEDULE_SET_OUT = 1310;
	public final static int LOG_SYSTEM_LEVEL_GET_IN = 1311;
	public final static int LOG_SYSTEM_LEVEL_GET_OUT = 1312;
	public final static int LOG_SYSTEM_LEVEL_SET_IN = 1313;
	public final static int LOG_SYSTEM_LEVEL_SET_OUT = 1314;
	public final static int LOG_SYSTEM_SHOW_IN = 1315;
	public final static int LOG_SYSTEM_SHOW_OUT = 1316;
	
	/**
	 * Continues the 13xx numbering directly after LOG_SYSTEM_SHOW_OUT (1316). The run goes from
	 * 1317 through LOG_PATH_SET_OUT at 1334.
	 */
	public final static int LOG_APPLICATION_FILE_LIST_IN = 1317;
	public final static int LOG_APPLICATION_FILE_LIST_OUT = 1318;
	public final static int LOG_APPLICATION_CONFIGURATION_LIST_IN = 1319;
	public final static int LOG_APPLICATION_CONFIGURATION_LIST_OUT = 1320;
	public final static int LOG_APPLICATION_CONFIGURATION_GET_IN = 1321;
	public final static int LOG_APPLICATION_CONFIGURATION_GET_OUT = 1322;
	public final static int LOG_APPLICATION_CONFIGURATION_CREATE_IN = 1323;
	public final static int LOG_APPLICATION_CONFIGURATION_CREATE_OUT = 1324;
	public final static int LOG_APPLICATION_CONFIGURATION_UPDATE_IN = 1325;
	public final static int LOG_APPLICATION_CONFIGURATION_UPDATE_OUT = 1326;
	public final static int LOG_APPLICATION_CONFIGURATION_DELETE_IN = 1327;
	public final static int LOG_APPLICATION_CONFIGURATION_DELETE_OUT = 1328;
	public final static int LOG_APPLICATION_SHOW_IN = 1329;
	public final static int LOG_APPLICATION_SHOW_OUT = 1330;
	public final static int LOG_PATH_GET_IN = 1331;
	public final static int LOG_PATH_GET_OUT = 1332;
	public final static int LOG_PATH_SET_IN = 1333;
	public final static int LOG_PATH_SET_OUT = 1334;

	/**
	 * These two pairs take 1335 to 1338, the next numbers after LOG_PATH_SET_OUT. They are not
	 * placed next to LOG_APPLICATION_FILE_LIST (1317/1318), so the order of names in this block
	 * does not follow numeric order by name. The next free 13xx code is 1339.
	 */
	public final static int LOG_APPLICATION_FILE_DOWNLOAD_IN = 1335;
	public final static int LOG_APPLICATION_FILE_DOWNLOAD_OUT = 1336;
	public final static int LOG_APPLICATION_FILE_DELETE_IN = 1337;
	public final static int LOG_APPLICATION_FILE_DELETE_OUT = 1338;

	/**
	 * The 14xx block has two runs of twelve pairs each, one for CERTIFICATE_SERVER_ and one for
	 * CERTIFICATE_CLIENT_. This first run spans 1401 to 1424.
	 */
	public final static int CERTIFICATE_SERVER_EXIST_IN = 1401;
	public final static int CERTIFICATE_SERVER_EXIST_OUT = 1402;
	public final static int CERTIFICATE_SERVER_SHOW_IN = 1403;
	public final static int CERTIFICATE_SERVER_SHOW_OUT = 1404;
	public final static int CERTIFICATE_SERVER_CREATE_IN = 1405;
	public final static int CERTIFICATE_SERVER_CREATE_OUT = 1406;
	public final static int CERTIFICATE_SERVER_DELETE_IN = 1407;
	public final static int CERTIFICATE_SERVER_DELETE_OUT = 1408;
	public final static int CERTIFICATE_SERVER_CSR_RESPONSE_UPLOAD_IN = 1409;
	public final static int CERTIFICATE_SERVER_CSR_RESPONSE_UPLOAD_OUT = 1410;
	public final static int CERTIFICATE_SERVER_CSR_DOWNLOAD_IN = 1411;
	public final static int CERTIFICATE_SERVER_CSR_DOWNLOAD_OUT = 1412;
	public final static int CERTIFICATE_SERVER_IMPORT_IN = 1413;
	public final static int CERTIFICATE_SERVER_IMPORT_OUT = 1414;
	public final static int CERTIFICATE_SERVER_EXPORT_IN = 1415;
	public final static int CERTIFICATE_SERVER_EXPORT_OUT = 1416;
	public final static int CERTIFICATE_SERVER_CA_LIST_IN = 1417;
	public final static int CERTIFICATE_SERVER_CA_LIST_OUT = 1418;
	public final static int CERTIFICATE_SERVER_CA_SHOW_IN = 1419;
	public final static int CERTIFICATE_SERVER_CA_SHOW_OUT = 1420;
	public final static int CERTIFICATE_SERVER_CA_DELETE_IN = 1421;
	public final static int CERTIFICATE_SERVER_CA_DELETE_OUT = 1422;
	public final static int CERTIFICATE_SERVER_CA_IMPORT_IN = 1423;
	public final static int CERTIFICATE_SERVER_CA_IMPORT_OUT = 1424;
	
	/**
	 * Repeats the server sequence in the same order, shifted by 24. For example,
	 * CERTIFICATE_SERVER_CA_IMPORT_IN is 1423 and CERTIFICATE_CLIENT_CA_IMPORT_IN is 1423 + 24 =
	 * 1447. Adding an operation to only one run breaks that fixed offset.
	 */
	public final static int CERTIFICATE_CLIENT_EXIST_IN = 1425;
	public final static int CERTIFICATE_CLIENT_EXIST_OUT = 1426;
	public final static int CERTIFICATE_CLIENT_SHOW_IN = 1427;
	public final static int CERTIFICATE_CLIENT_SHOW_OUT = 1428;
	public final static int CERTIFICATE_CLIENT_CREATE_IN = 1429;
	public final static int CERTIFICATE_CLIENT_CREATE_OUT = 1430;
	public final static int CERTIFICATE_CLIENT_DELETE_IN = 1431;
	public final static int CERTIFICATE_CLIENT_DELETE_OUT = 1432;
	public final static int CERTIFICATE_CLIENT_CSR_RESPONSE_UPLOAD_IN = 1433;
	public final static int CERTIFICATE_CLIENT_CSR_RESPONSE_UPLOAD_OUT = 1434;
	public final static int CERTIFICATE_CLIENT_CSR_DOWNLOAD_IN = 1435;
	public final static int CERTIFICATE_CLIENT_CSR_DOWNLOAD_OUT = 1436;
	public final static int CERTIFICATE_CLIENT_IMPORT_IN = 1437;
	public final static int CERTIFICATE_CLIENT_IMPORT_OUT = 1438;
	public final static int CERTIFICATE_CLIENT_EXPORT_IN = 1439;
	public final static int CERTIFICATE_CLIENT_EXPORT_OUT = 1440;
	public final static int CERTIFICATE_CLIENT_CA_LIST_IN = 1441;
	public final static int CERTIFICATE_CLIENT_CA_LIST_OUT = 1442;
	public final static int CERTIFICATE_CLIENT_CA_SHOW_IN = 1443;
	public final static int CERTIFICATE_CLIENT_CA_SHOW_OUT = 1444;
	public final static int CERTIFICATE_CLIENT_CA_DELETE_IN = 1445;
	public final static int CERTIFICATE_CLIENT_CA_DELETE_OUT = 1446;
	public final static int CERTIFICATE_CLIENT_CA_IMPORT_IN = 1447;
	public final static int CERTIFICATE_CLIENT_CA_IMPORT_OUT = 1448;

	/**
	 * The 15xx block holds every ACCOUNT_ code from 1501 up to 1598. This first run, 1501 to 1514,
	 * covers the domain names.
	 */
	public final static int ACCOUNT_DOMAIN_LIST_IN = 1501;
	public final static int ACCOUNT_DOMAIN_LIST_OUT = 1502;
	public final static int ACCOUNT_DOMAIN_CREATE_IN = 1503;
	public final static int ACCOUNT_DOMAIN_CREATE_OUT = 1504;
	public final static int ACCOUNT_DOMAIN_DELETE_IN = 1505;
	public final static int ACCOUNT_DOMAIN_DELETE_OUT = 1506;
	public final static int ACCOUNT_DOMAIN_ATTRIBUTE_GET_IN = 1507;
	public final static int ACCOUNT_DOMAIN_ATTRIBUTE_GET_OUT = 1508;
	public final static int ACCOUNT_DOMAIN_ATTRIBUTE_SET_IN = 1509;
	public final static int ACCOUNT_DOMAIN_ATTRIBUTE_SET_OUT = 1510;
	public final static int ACCOUNT_DOMAIN_ROLE_GET_IN = 1511;
	public final static int ACCOUNT_DOMAIN_ROLE_GET_OUT = 1512;
	public final static int ACCOUNT_DOMAIN_ROLE_SET_IN = 1513;
	public final static int ACCOUNT_DOMAIN_ROLE_SET_OUT = 1514;
	
	/**
	 * Continues straight on from ACCOUNT_DOMAIN_ROLE_SET_OUT (1514). It covers 1515 to 1534 in ten
	 * pairs.
	 */
	public final static int ACCOUNT_USER_LIST_IN = 1515;
	public final static int ACCOUNT_USER_LIST_OUT = 1516;
	public final static int ACCOUNT_USER_CREATE_IN = 1517;
	public final static int ACCOUNT_USER_CREATE_OUT = 1518;
	public final static int ACCOUNT_USER_DELETE_IN = 1519;
	public final static int ACCOUNT_USER_DELETE_OUT = 1520;
	public final static int ACCOUNT_USER_ROLE_GET_IN = 1521;
	public final static int ACCOUNT_USER_ROLE_GET_OUT = 1522;
	public final static int ACCOUNT_USER_ROLE_SET_IN = 1523;
	public final static int ACCOUNT_USER_ROLE_SET_OUT = 1524;
	public final static int ACCOUNT_USER_PASSWORD_SET_IN = 1525;
	public final static int ACCOUNT_USER_PASSWORD_SET_OUT = 1526;
	public final static int ACCOUNT_USER_HOME_GET_IN = 1527;
	public final static int ACCOUNT_USER_HOME_GET_OUT = 1528;
	public final static int ACCOUNT_USER_HOME_SET_IN = 1529;
	public final static int ACCOUNT_USER_HOME_SET_OUT = 1530;
	public final static int ACCOUNT_USER_ATTRIBUTE_GET_IN = 1531;
	public final static int ACCOUNT_USER_ATTRIBUTE_GET_OUT = 1532;
	public final static int ACCOUNT_USER_ATTRIBUTE_SET_IN = 1533;
	public final static int ACCOUNT_USER_ATTRIBUTE_SET_OUT = 1534;

	/**
	 * Keeps the consecutive numbering from 1535 to 1550. Each GET pair is followed by its SET
	 * pair.
	 */
	public final static int ACCOUNT_USER_FTP_PERMISSION_GET_IN = 1535;
	public final static int ACCOUNT_USER_FTP_PERMISSION_GET_OUT = 1536;
	public final static int ACCOUNT_USER_FTP_PERMISSION_SET_IN = 1537;
	public final static int ACCOUNT_USER_FTP_PERMISSION_SET_OUT = 1538;
	public final static int ACCOUNT_USER_CONTEXT_GET_IN = 1539;
	public final static int ACCOUNT_USER_CONTEXT_GET_OUT = 1540;
	public final static int ACCOUNT_USER_CONTEXT_SET_IN = 1541;
	public final static int ACCOUNT_USER_CONTEXT_SET_OUT = 1542;
	public final static int ACCOUNT_USER_VERSION_SETTING_GET_IN = 1543;
	public final static int ACCOUNT_USER_VERSION_SETTING_GET_OUT = 1544;
	public final static int ACCOUNT_USER_VERSION_SETTING_SET_IN = 1545;
	public final static int ACCOUNT_USER_VERSION_SETTING_SET_OUT = 1546;
	public final static int ACCOUNT_USER_OTHER_GET_IN = 1547;
	public final static int ACCOUNT_USER_OTHER_GET_OUT = 1548;
	public final static int ACCOUNT_USER_OTHER_SET_IN = 1549;
	public final static int ACCOUNT_USER_OTHER_SET_OUT = 1550;
	
	/**
	 * The ACCOUNT_USER_CERTIFICATE_ run fills 1551 to 1582 with sixteen pairs. It lists the same
	 * first twelve operations as the server and client certificate runs in 14xx, then adds four
	 * PARTNER_ pairs.
	 */
	public final static int ACCOUNT_USER_CERTIFICATE_ALIAS_LIST_IN = 1551;
	public final static int ACCOUNT_USER_CERTIFICATE_ALIAS_LIST_OUT = 1552;
	public final static int ACCOUNT_USER_CERTIFICATE_SHOW_IN = 1553;
	public final static int ACCOUNT_USER_CERTIFICATE_SHOW_OUT = 1554;
	public final static int ACCOUNT_USER_CERTIFICATE_CREATE_IN = 1555;
	public final static int ACCOUNT_USER_CERTIFICATE_CREATE_OUT = 1556;
	public final static int ACCOUNT_USER_CERTIFICATE_DELETE_IN = 1557;
	public final static int ACCOUNT_USER_CERTIFICATE_DELETE_OUT = 1558;
	public final static int ACCOUNT_USER_CERTIFICATE_CSR_RESPONSE_UPLOAD_IN = 1559;
	public final static int ACCOUNT_USER_CERTIFICATE_CSR_RESPONSE_UPLOAD_OUT = 1560;
	public final static int ACCOUNT_USER_CERTIFICATE_CSR_DOWNLOAD_IN = 1561;
	public final static int ACCOUNT_USER_CERTIFICATE_CSR_DOWNLOAD_OUT = 1562;
	public final static int ACCOUNT_USER_CERTIFICATE_IMPORT_IN = 1563;
	public final static int ACCOUNT_USER_CERTIFICATE_IMPORT_OUT = 1564;
	public final static int ACCOUNT_USER_CERTIFICATE_EXPORT_IN = 1565;
	public final static int ACCOUNT_USER_CERTIFICATE_EXPORT_OUT = 1566;
	public final static int ACCOUNT_USER_CERTIFICATE_CA_LIST_IN = 1567;
	public final static int ACCOUNT_USER_CERTIFICATE_CA_LIST_OUT = 1568;
	public final static int ACCOUNT_USER_CERTIFICATE_CA_SHOW_IN = 1569;
	public final static int ACCOUNT_USER_CERTIFICATE_CA_SHOW_OUT = 1570;
	public final static int ACCOUNT_USER_CERTIFICATE_CA_DELETE_IN = 1571;
	public final static int ACCOUNT_USER_CERTIFICATE_CA_DELETE_OUT = 1572;
	public final static int ACCOUNT_USER_CERTIFICATE_CA_IMPORT_IN = 1573;
	public final static int ACCOUNT_USER_CERTIFICATE_CA_IMPORT_OUT = 1574;
	public final static int ACCOUNT_USER_CERTIFICATE_PARTNER_LIST_IN = 1575;
	public final static int ACCOUNT_USER_CERTIFICATE_PARTNER_LIST_OUT = 1576;
	public final static int ACCOUNT_USER_CERTIFICATE_PARTNER_SHOW_IN = 1577;
	public final static int ACCOUNT_USER_CERTIFICATE_PARTNER_SHOW_OUT = 1578;
	public final static int ACCOUNT_USER_CERTIFICATE_PARTNER_DELETE_IN = 1579;
	public final static int ACCOUNT_USER_CERTIFICATE_PARTNER_DELETE_OUT = 1580;
	public final static int ACCOUNT_USER_CERTIFICATE_PARTNER_IMPORT_IN = 1581;
	public final static int ACCOUNT_USER_CERTIFICATE_PARTNER_IMPORT_OUT = 1582;
	
	/**
	 * This run spans 1583 to 1588. It uses ADD and DEL where most other runs use SET and DELETE.
	 */
	public final static int ACCOUNT_USER_VERSION_FINGERPRINT_GET_IN = 1583;
	public final static int ACCOUNT_USER_VERSION_FINGERPRINT_GET_OUT = 1584;
	public final static int ACCOUNT_USER_VERSION_FINGERPRINT_ADD_IN = 1585;
	public final static int ACCOUNT_USER_VERSION_FINGERPRINT_ADD_OUT = 1586;
	public final static int ACCOUNT_USER_VERSION_FINGERPRINT_DEL_IN = 1587;
	public final static int ACCOUNT_USER_VERSION_FINGERPRINT_DEL_OUT = 1588;

	/**
	 * The role pairs end at 1598, so only 1599 is left free in 15xx. Later account codes were
	 * placed in the 3200 and 4000 blocks further down, not here.
	 */
	public final static int ACCOUNT_ROLE_LIST_IN = 1589;
	public final static int ACCOUNT_ROLE_LIST_OUT = 1590;
	public final static int ACCOUNT_ROLE_CREATE_IN = 1591;
	public final static int ACCOUNT_ROLE_CREATE_OUT = 1592;
	public final static int ACCOUNT_ROLE_DELETE_IN = 1593;
	public final static int ACCOUNT_ROLE_DELETE_OUT = 1594;
	public final static int ACCOUNT_ROLE_GET_IN = 1595;
	public final static int ACCOUNT_ROLE_GET_OUT = 1596;
	public final static int ACCOUNT_ROLE_SET_IN = 1597;
	public final static int ACCOUNT_ROLE_SET_OUT = 1598;
	
	/**
	 * The 16xx block runs as twelve consecutive pairs, from 1601/1602 to 1623/1624.
	 */
	public final static int CONNECTION_LIST_IN = 1601;
	public final static int CONNECTION_LIST_OUT = 1602;
	public final static int CONNECTION_SHOW_IN = 1603;
	public final static int CONNECTION_SHOW_OUT = 1604;
	public final static int CONNECTION_CREATE_IN = 1605;
	public final static int CONNECTION_CREATE_OUT = 1606;
	public final static int CONNECTION_UPDATE_IN = 1607;
	public final static int CONNECTION_UPDATE_OUT = 1608;
	public final static int CONNECTION_DELETE_IN = 1609;
	public final static int CONNECTION_DELETE_OUT = 1610;
	public final static int CONNECTION_TEST_IN = 1611;
	public final static int CONNECTION_TEST_OUT = 1612;
	public final static int CONNECTION_COPY_IN = 1613;
	public final static int CONNECTION_COPY_OUT = 1614;
	public final static int CONNECTION_FORM_IN = 1615;
	public final static int CONNECTION_FORM_OUT = 1616;
	public final static int CONNECTION_TYPE_LIST_IN = 1617;
	public final static int CONNECTION_TYPE_LIST_OUT = 1618;
	public final static int CONNECTION_HAS_LICENSE_IN = 1619;
	public final static int CONNECTION_HAS_LICENSE_OUT = 1620;
	public final static int CONNECTION_OAUTH_AUTH_IN = 1621;
	public final static int CONNECTION_OAUTH_AUTH_OUT = 1622;
	public final static int CONNECTION_OAUTH_CALLBACK_IN = 1623;
	public final static int CONNECTION_OAUTH_CALLBACK_OUT = 1624;

	/**
	 * The 17xx block is numbered by position, not grouped by name. FLOW_SERVER_DELETE (1705/1706)
	 * comes before FLOW_CONTEXT_DELETE (1707/1708).
	 */
	public final static int FLOW_CONTEXT_LIST_IN = 1701;
	public final static int FLOW_CONTEXT_LIST_OUT = 1702;
	public final static int FLOW_SERVER_LIST_IN = 1703;
	public final static int FLOW_SERVER_LIST_OUT = 1704;
	public final static int FLOW_SERVER_DELETE_IN = 1705;
	public final static int FLOW_SERVER_DELETE_OUT = 1706;
	public final static int FLOW_CONTEXT_DELETE_IN = 1707;
	public final static int FLOW_CONTEXT_DELETE_OUT = 1708;

	/**
	 * Continues 17xx at 1709 to 1712, right after FLOW_CONTEXT_DELETE_OUT.
	 */
	public final static int FLOW_STATISTICS_IMAGE_DOWNLOAD_IN = 1709;
	public final static int FLOW_STATISTICS_IMAGE_DOWNLOAD_OUT = 1710;
	public final static int FLOW_STATISTICS_CSV_IN = 1711;
	public final static int FLOW_STATISTICS_CSV_OUT = 1712;
	
	/**
	 * The FLOWSERVICE_ run at the start of 18xx covers 1801 to 1818. The numbers 1819 to 1850 stay
	 * unused before the next run begins.
	 */
	public final static int FLOWSERVICE_CONFIGURATION_GET_IN = 1801;
	public final static int FLOWSERVICE_CONFIGURATION_GET_OUT = 1802;
	public final static int FLOWSERVICE_CONFIGURATION_SET_IN = 1803;
	public final static int FLOWSERVICE_CONFIGURATION_SET_OUT = 1804;
	public final static int FLOWSERVICE_CLEAR_IN = 1805;
	public final static int FLOWSERVICE_CLEAR_OUT = 1806;
	public final static int FLOWSERVICE_SUSPEND_IN = 1807;
	public final static int FLOWSERVICE_SUSPEND_OUT = 1808;
	public final static int FLOWSERVICE_RESUME_IN = 1809;
	public final static int FLOWSERVICE_RESUME_OUT = 1810;
	public final static int FLOWSERVICE_CONFIGURATION_CHECKPOINT_GET_IN = 1811;
	public final static int FLOWSERVICE_CONFIGURATION_CHECKPOINT_GET_OUT = 1812;
	public final static int FLOWSERVICE_CONFIGURATION_CHECKPOINT_SET_IN = 1813;
	public final static int FLOWSERVICE_CONFIGURATION_CHECKPOINT_SET_OUT = 1814;
	public final static int FLOWSERVICE_SERVER_GET_IN = 1815;
	public final static int FLOWSERVICE_SERVER_GET_OUT = 1816;
	public final static int FLOWSERVICE_SERVER_NAME_SET_IN = 1817;
	public final static int FLOWSERVICE_SERVER_NAME_SET_OUT = 1818;
	
	/**
	 * A second run inside 18xx starts at 1851 and ends at 1860. FLOW_METRICS_GET is numbered
	 * inside it at 1855/1856, even though its name lacks the FLOWSERVICE_CONFIGURATION_ prefix.
	 */
	public final static int FLOWSERVICE_CONFIGURATION_FLOW_METRICS_GET_IN = 1851;
	public final static int FLOWSERVICE_CONFIGURATION_FLOW_METRICS_GET_OUT = 1852;
	public final static int FLOWSERVICE_CONFIGURATION_FLOW_METRICS_SET_IN = 1853;
	public final static int FLOWSERVICE_CONFIGURATION_FLOW_METRICS_SET_OUT = 1854;
	public final static int FLOW_METRICS_GET_IN = 1855;
	public final static int FLOW_METRICS_GET_OUT = 1856;
	public final static int FLOWSERVICE_CONFIGURATION_FLOW_METRICS_CONNECTION_GET_IN = 1857;
	public final static int FLOWSERVICE_CONFIGURATION_FLOW_METRICS_CONNECTION_GET_OUT = 1858;
	public final static int FLOWSERVICE_CONFIGURATION_FLOW_METRICS_CONNECTION_SET_IN = 1859;
	public final static int FLOWSERVICE_CONFIGURATION_FLOW_METRICS_CONNECTION_SET_OUT = 1860;
	
	/**
	 * The 19xx block is split in two halves: FTPSERVICE_ codes start at 1901 and SFTPSERVICE_
	 * codes start at 1951.
	 */
	public final static int FTPSERVICE_CONFIGURATION_GET_IN = 1901;
	public final static int FTPSERVICE_CONFIGURATION_GET_OUT = 1902;
	public final static int FTPSERVICE_CONFIGURATION_SET_IN = 1903;
	public final static int FTPSERVICE_CONFIGURATION_SET_OUT = 1904;
	
	/**
	 * The SFTP half uses 1951 to 1956. It has one more pair than the FTP half, for the SERVERKEY
	 * name.
	 */
	public final static int SFTPSERVICE_CONFIGURATION_GET_IN = 1951;
	public final static int SFTPSERVICE_CONFIGURATION_GET_OUT = 1952;
	public final static int SFTPSERVICE_CONFIGURATION_SET_IN = 1953;
	public final static int SFTPSERVICE_CONFIGURATION_SET_OUT = 1954;
	public final static int SFTPSERVICE_SERVERKEY_SET_IN = 1955;
	public final static int SFTPSERVICE_SERVERKEY_SET_OUT = 1956;
	
	/**
	 * The 20xx block holds three consecutive pairs, 2001 to 2006.
	 */
	public final static int MAIL_CONFIGURATION_GET_IN = 2001;
	public final static int MAIL_CONFIGURATION_GET_OUT = 2002;
	public final static int MAIL_CONFIGURATION_SET_IN = 2003;
	public final static int MAIL_CONFIGURATION_SET_OUT = 2004;
	public final static int MAIL_CONFIGURATION_TEST_IN = 2005;
	public final static int MAIL_CONFIGURATION_TEST_OUT = 2006;
	
	/**
	 * The 21xx block uses seven pairs from 2101 to 2114, in the order they are declared.
	 */
	public final static int MAINTENANCE_LIST_IN = 2101;
	public final static int MAINTENANCE_LIST_OUT = 2102;
	public final static int MAINTENANCE_SHOW_IN = 2103;
	public final static int MAINTENANCE_SHOW_OUT = 2104;
	public final static int MAINTENANCE_BACKUP_IN = 2105;
	public final static int MAINTENANCE_BACKUP_OUT = 2106;
	public final static int MAINTENANCE_RESTORE_IN = 2107;
	public final static int MAINTENANCE_RESTORE_OUT = 2108;
	public final static int MAINTENANCE_DELETE_IN = 2109;
	public final static int MAINTENANCE_DELETE_OUT = 2110;
	public final static int MAINTENANCE_UPLOAD_IN = 2111;
	public final static int MAINTENANCE_UPLOAD_OUT = 2112;
	public final static int MAINTENANCE_DOWNLOAD_IN = 2113;
	public final static int MAINTENANCE_DOWNLOAD_OUT = 2114;
	
	/**
	 * The 22xx block has just one pair, 2201/2202.
	 */
	public final static int PASSWORD_SET_IN = 2201;
	public final static int PASSWORD_SET_OUT = 2202;
	
	/**
	 * The 23xx block holds a GET pair at 2301/2302 and a SET pair at 2303/2304.
	 */
	public final static int PROXY_GET_IN = 2301;
	public final static int PROXY_GET_OUT = 2302;
	public final static int PROXY_SET_IN = 2303;
	public final static int PROXY_SET_OUT = 2304;
	
	/**
	 * The 24xx block has one pair, 2401/2402.
	 */
	public final static int SERVER_INFO_SHOW_IN = 2401;
	public final static int SERVER_INFO_SHOW_OUT = 2402;
	
	/**
	 * The 25xx block runs ten consecutive pairs from 2501 to 2520.
	 */
	public final static int SERVICE_LIST_IN = 2501;
	public final static int SERVICE_LIST_OUT = 2502;
	public final static int SERVICE_SHOW_IN = 2503;
	public final static int SERVICE_SHOW_OUT = 2504;
	public final static int SERVICE_CONFIGURATION_GET_IN = 2505;
	public final static int SERVICE_CONFIGURATION_GET_OUT = 2506;
	public final static int SERVICE_CONFIGURATION_SET_IN = 2507;
	public final static int SERVICE_CONFIGURATION_SET_OUT = 2508;
	public final static int SERVICE_AUTOSTART_SET_IN = 2509;
	public final static int SERVICE_AUTOSTART_SET_OUT = 2510;
	public final static int SERVICE_START_IN = 2511;
	public final static int SERVICE_START_OUT = 2512;
	public final static int SERVICE_STOP_IN = 2513;
	public final static int SERVICE_STOP_OUT = 2514;
	public final static int SERVICE_KILL_IN = 2515;
	public final static int SERVICE_KILL_OUT = 2516;
	public final static int SERVICE_GC_IN = 2517;
	public final static int SERVICE_GC_OUT = 2518;
	public final static int SERVICE_INFO_LIST_IN = 2519;
	public final static int SERVICE_INFO_LIST_OUT = 2520;
	
	/**
	 * The 26xx block likewise runs ten pairs from 2601 to 2620. The three TRIGGER_ALL_STATUS_
	 * pairs take its last six numbers.
	 */
	public final static int TRIGGER_LIST_IN = 2601;
	public final static int TRIGGER_LIST_OUT = 2602;
	public final static int TRIGGER_SHOW_IN = 2603;
	public final static int TRIGGER_SHOW_OUT = 2604;
	public final static int TRIGGER_CREATE_IN = 2605;
	public final static int TRIGGER_CREATE_OUT = 2606;
	public final static int TRIGGER_UPDATE_IN = 2607;
	public final static int TRIGGER_UPDATE_OUT = 2608;
	public final static int TRIGGER_EXECUTE_IN = 2609;
	public final static int TRIGGER_EXECUTE_OUT = 2610;
	public final static int TRIGGER_DELETE_IN = 2611;
	public final static int TRIGGER_DELETE_OUT = 2612;
	public final static int TRIGGER_STATUS_SET_IN = 2613;
	public final static int TRIGGER_STATUS_SET_OUT = 2614;
	public final static int TRIGGER_ALL_STATUS_ENABLE_IN = 2615;
	public final static int TRIGGER_ALL_STATUS_ENABLE_OUT = 2616;
	public final static int TRIGGER_ALL_STATUS_DISABLE_IN = 2617;
	public final static int TRIGGER_ALL_STATUS_DISABLE_OUT = 2618;
	public final static int TRIGGER_ALL_STATUS_GET_IN = 2619;
	public final static int TRIGGER_ALL_STATUS_GET_OUT = 2620;
	
	/**
	 * The 27xx block holds three pairs from 2701 to 2706. Their names carry a FLOW_API_ prefix,
	 * which sets them apart from the AUTH_ codes in 11xx.
	 */
	public final static int FLOW_API_LOGIN_IN = 2701;
	public final static int FLOW_API_LOGIN_OUT = 2702;
	public final static int FLOW_API_LOGOUT_IN = 2703;
	public final static int FLOW_API_LOGOUT_OUT = 2704;
	public final static int FLOW_API_EXECUTE_IN = 2705;
	public final static int FLOW_API_EXECUTE_OUT = 2706;
	
	/**
	 * The 28xx block holds a GET/SET pair at 2801 to 2804.
	 */
	public final static int MC_CONFIGURATION_GET_IN = 2801;
	public final static int MC_CONFIGURATION_GET_OUT = 2802;
	public final static int MC_CONFIGURATION_SET_IN = 2803;
	public final static int MC_CONFIGURATION_SET_OUT = 2804;
	
	/**
	 * The 29xx block uses the same shape as 28xx: GET at 2901/2902 and SET at 2903/2904.
	 */
	public final static int SCHEDULER_CONFIGURATION_GET_IN = 2901;
	public final static int SCHEDULER_CONFIGURATION_GET_OUT = 2902;
	public final static int SCHEDULER_CONFIGURATION_SET_IN = 2903;
	public final static int SCHEDULER_CONFIGURATION_SET_OUT = 2904;
	
	/**
	 * The 30xx block starts with four pairs from 3001 to 3008.
	 */
	public final static int SYSTEM_UPDATE_SYSTEM_IN = 3001;
	public final static int SYSTEM_UPDATE_SYSTEM_OUT = 3002;
	public final static int SYSTEM_UPDATE_PATCH_IN = 3003;
	public final static int SYSTEM_UPDATE_PATCH_OUT = 3004;
	public final static int SYSTEM_UPDATE_ADAPTER_DOWNLOAD_IN = 3005;
	public final static int SYSTEM_UPDATE_ADAPTER_DOWNLOAD_OUT = 3006;
	public final static int SYSTEM_UPDATE_ADAPTER_UPLOAD_IN = 3007;
	public final static int SYSTEM_UPDATE_ADAPTER_UPLOAD_OUT = 3008;
	
	/**
	 * Continues 30xx with 3009/3010, directly after the adapter upload pair.
	 */
	public final static int SYSTEM_UPDATE_ADAPTER_ALL_IN = 3009;
	public final static int SYSTEM_UPDATE_ADAPTER_ALL_OUT = 3010;

	/**
	 * The only code here with neither an _IN nor an _OUT suffix. It takes 3011, the next odd
	 * number after SYSTEM_UPDATE_ADAPTER_ALL_OUT. Any code that looks for a partner at value plus
	 * one would find nothing here.
	 */
	public final static int SYSTEM_UPDATE_UNSUPPORTED_FILETYPE = 3011;

	/**
	 * The 31xx block holds the flow metrics maintenance schedule codes. Its SET pair is 3109/3110.
	 */
	public final static int FLOW_METRICS_MAINTENANCE_SCHEDULE_GET_IN = 3101;
	public final static int FLOW_METRICS_MAINTENANCE_SCHEDULE_GET_OUT = 3108;
	public final static int FLOW_METRICS_MAINTENANCE_SCHEDULE_SET_IN = 3109;
	public final static int FLOW_METRICS_MAINTENANCE_SCHEDULE_SET_OUT = 3110;

	/**
	 * Here the _IN value 3200 is even and the _OUT value 3201 is odd, the reverse of the 11xx to
	 * 30xx blocks. Parity alone therefore does not say whether a code is an _IN or an _OUT code.
	 */
	public final static int ACCOUNT_PERMISSION_LIST_IN = 3200;
	public final static int ACCOUNT_PERMISSION_LIST_OUT = 3201;

	/**
	 * The 4xxx block holds three further role pairs from 4000 to 4005, with _IN values even. These
	 * role names sit apart from the ACCOUNT_ROLE_ codes in 15xx, which stop at 1598.
	 */
	public final static int ACCOUNT_ROLE_COPY_IN = 4000;
	public final static int ACCOUNT_ROLE_COPY_OUT = 4001;
	public final static int ACCOUNT_ROLE_EXPORT_IN = 4002;
	public final static int ACCOUNT_ROLE_EXPORT_OUT = 4003;
	public final static int ACCOUNT_ROLE_IMPORT_IN = 4004;
	public final static int ACCOUNT_ROLE_IMPORT_OUT = 4005;


	/**
	 * Built once while the class is initialized, so every caller shares this object; the JVM's
	 * class-initialization locking makes that creation happen only once across threads. Reading
	 * one of the int constants from another class does not trigger that initialization, because
	 * compile-time constants are inlined; only getInstance or another non-constant use does. If
	 * ResourceBundle.getBundle throws MissingResourceException, initialization fails with
	 * ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
	 */
	private static LogInfo _instance = new LogInfo();

	/**
	 * Returns the object created during initialization, with no lazy creation or locking, so
	 * repeated calls return the same reference.
	 */
	public static LogInfo getInstance() {
		return _instance;
	}

	/**
	 * Looks up the bundle with the JVM default locale at the moment the single instance is built,
	 * so that locale decides which bundle variant is loaded for the whole run. The base name comes
	 * from LogInfo.class rather than getClass(): a subclass calling this constructor still loads
	 * "com.pelvonia.asteria.mc.webapi.resource.LogInfoResourceBundle". That bundle and the string
	 * "APILOG" are then passed to the superclass constructor.
	 */
	protected LogInfo() {
		super("APILOG", ResourceBundle.getBundle(LogInfo.class.getName() + "ResourceBundle"));
	}

}
