/*
 * Shared string and integer constants: service path segments, request parameter and field names,
 * part attribute keys, comparison codes, format patterns, settings keys and intent extra keys.
 * Nothing here holds state, and other classes read the values directly. For example, ImageActivity
 * uses EXTRAX_PID to read the part id, FIELD_SID to test for an open session and ENTRY as the JSON
 * key of the image list.
 */
package ru.solratix.replaceable;

public class CommonConstants {
    /**
     * Every service path ends with a slash, so a further segment can be concatenated without
     * adding a separator.
     */
    public static final String SERVICE_SESSION = "session/";
    public static final String SERVICE_NOTEBOOK = "notebook/";
    public static final String SERVICE_MESSAGE = "message/";
    public static final String SERVICE_PART = "part/";
    public static final String SERVICE_STATISTIC = "statistic/";
    public static final String SERVICE_REGISTRY = "registry/";
    public static final String SERVICE_MONEY = "money/";
    public static final String SERVICE_IMAGE = "image/";

    /**
     * Several values repeat across groups: session appears here and in PARAM_SESSION, and notebook
     * appears in IMAGE_NOTEBOOK and PARAM_NOTEBOOK. A value alone therefore does not tell which
     * constant produced it.
     */
    public static final String STATISTICS_SESSION = "session";
    public static final String STATISTICS_PRICE = "price";

    public static final String IMAGE_STORAGE = "file";
    public static final String IMAGE_NOTEBOOK = "notebook";

    /**
     * These short upper-case names are distinct from the lower-case parameter names below.
     * ImageActivity looks up FIELD_SID through Rest.get and treats null as no session.
     */
    public static final String FIELD_CLI = "CLI";
    public static final String FIELD_SCR = "SCR";
    public static final String FIELD_API = "API";
    public static final String FIELD_SID = "SID";
    public static final String FIELD_USR = "USR";
    public static final String FIELD_PWD = "PWD";

    public static final String PARAM_NOTEBOOK = "notebook";
    public static final String PARAM_CLIENT = "client";
    public static final String PARAM_SECTION = "section";
    public static final String PARAM_SESSION = "session";
    public static final String PARAM_NAMES = "name";
    public static final String PARAM_ULOGIN = "login";
    public static final String PARAM_PASSWD = "passw";
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_FILNAME = "filename";
    public static final String PARAM_FILDATA = "filedata";
    public static final String PARAM_MNVALUE = "moneyValue";

    public static final String PARAM_IMAGES = "images";

    public static final String PARAM_COMPLAINT = "complaint";
    public static final String PARAM_LASTMSG = "last";

    public static final String PARAM_PART = "part";
    public static final String PARAM_REPAIRREP = "repairrep";
    public static final String PARAM_BRANDNAME = "brandname";
    public static final String PARAM_MODELNAME = "modelname";
    public static final String PARAM_CATEGORIES = "categories";
    public static final String PARAM_SECRET = "secret";
    /**
     * Each period name (day, month, year) is paired with a section-prefixed variant of the same
     * period.
     */
    public static final String PARAM_SECTION_DAY = "day";
    public static final String PARAM_SECDAY = "sectionday";
    public static final String PARAM_SECTION_MONTH = "month";
    public static final String PARAM_SECMNTH = "sectionmonth";
    public static final String PARAM_SECTION_YEAR = "year";
    public static final String PARAM_SECYEAR = "sectionyear";
    public static final String PARAM_XSEARCH = "xsearch";
    public static final String PARAM_XSEARCH_PARAM = "xsearch_param";
    public static final String PARAM_SEARCH = "search";
    public static final String PARAM_SEARCH_PCOUNT = "search_paramcount";
    public static final String PARAM_SEARCHL = "searchList";
    public static final String PARAM_IMGURL = "imageurl";

    /**
     * JSON key under which the image list reply carries either one object or an array of objects,
     * as handled in ImageActivity.
     */
    public static final String ENTRY = "entry";

    /**
     * Dotted keys, mostly under the part prefix; the asc and desc pairs mirror each other for
     * category and name.
     */
    public static final String SKU = "part.sku";
    public static final String PARTCLASS = "part.category";
    public static final String PARTNAME = "part.name";
    public static final String SMARTSEARCH = "part.search.smart";
    public static final String FULLDESCR = "part.fulldescr";
    public static final String SHORTDESCR = "part.shortdescr";
    public static final String ASC_CLASS = "asc.category";
    public static final String ASC_NAME = "asc.name";
    public static final String DESC_CLASS = "desc.category";
    public static final String DESC_NAME = "desc.name";
    public static final String BUYCOST = "part.buycost";
    public static final String SELLPRICE = "part.sellprice";
    public static final String WEIGHT = "part.weight";
    public static final String URLKEY = "part.urlkey";
    public static final String EXPORT_ENA = "part.exportenabled";
    public static final String BILLIMPORTKEY = "part.billimportkey";
    public static final String QUANTITY = "part.quantity";
    public static final String LASTEXPORT = "part.lastexport";

    /**
     * Comparison codes, each a distinct int from -1 to 7, so they can serve as switch labels.
     */
    public static final int CHECK_EMPTY = -1;
    public static final int CHECK_NOTEQUAL = 0;
    public static final int CHECK_EQUAL = 1;
    public static final int CHECK_LESS = 2;
    public static final int CHECK_LESSOREQUAL = 3;
    public static final int CHECK_ABOVE = 4;
    public static final int CHECK_ABOVEOREQUAL = 5;
    public static final int CHECK_CONTAIN = 6;
    public static final int CHECK_NOTEMPTY = 7;

    /**
     * Patterns in SimpleDateFormat and DecimalFormat syntax. With #0.00, 3.5 becomes 3.50 and
     * 0.125 becomes 0.12 under the default half-even rounding.
     */
    public static final String FORMAT_DATE = "dd.MM.yyyy";
    public static final String FORMAT_DATETIME = "dd.MM.yyyy HH:mm:ss";
    public static final String FORMAT_DECIMAL = "#0.00";

    /**
     * One configuration name, plus the dotted keys for the rest and app entries grouped under it.
     */
    public static final String SETTINGS_CFG_NAME = "NoteremSettings";
    public static final String SETTINGS_REST_API = "rest.api";
    public static final String SETTINGS_REST_CLI = "rest.client";
    public static final String SETTINGS_REST_SCT = "rest.secret";
    public static final String SETTINGS_APP_USER = "app.user";
    public static final String SETTINGS_APP_PASS = "app.pass";

    public static final String REGISTRY_REQUEST = "request";
    public static final String REGISTRY_REGISTER = "register";
    public static final String REGISTRY_CONFIRM = "confirm";

    /**
     * Intent extra keys; ImageActivity reads the part id under EXTRAX_PID with getInt.
     */
    public static final String EXTRAX_SID = "sessionId";
    public static final String EXTRAX_PID = "partId";
}
