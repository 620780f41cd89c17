package torsara.com.torsara.framework.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.annotations.DBSyncableClass;
import torsara.com.torsara.framework.models.abs.BaseModel;

/**
 * <p>
 * This class is expanding custom ORM database for sync-able objects.
 * </p>
 * <p>
 * This class will build create table query for all {@link DBSyncableClass} annotated classes
 * in the models package and provide read and write operations for {@link BaseModel} objects
 * <p/>
 */
public class ORM{
    /**
     * Models whose rows are being read on this thread. A reference back to one of them, from the
     * model itself or from a model it references, gets that model instead of being read again
     * without end.
     */
    private static final ThreadLocal<List<BaseModel>> modelsInProgress = new ThreadLocal<List<BaseModel>>() {
        @Override
        protected List<BaseModel> initialValue() {
            return new ArrayList<>();
        }
    };

    /**
     * Build query for {@link BaseModel} table creation.
     * This function will scan all application classes and create tables for the sync-able models
     *
     * @return query string
     */
    public static String buildCreateTablesQuery(){
        // Accumulates every CREATE statement separated by newlines; onCreate splits on "\n" and
        // runs each line alone, so every statement must stay on one line.
        String ret = "";
        try {
            //Scan application classes in the models package
            for (String s : getApplicationClassNames()) {
                // Only classes under the models package are loaded and checked, which keeps
                // Class.forName away from the rest of the dex.
                if (s.startsWith("torsara.com.torsara.framework.models")) {

                    Class cls = Class.forName(s);
                    Annotation[] ann = cls.getDeclaredAnnotations();
                    for (int i = 0; i < ann.length; i++){
                        // check the current class annotation
                        if (ann[i].annotationType() == DBSyncableClass.class) { //found annotation for our class
                            String additionalBuildString = "";
                            // The table is named by the simple class name, so two annotated models
                            // with the same simple name in different packages would claim the same
                            // table.
                            String createTableStr = "CREATE TABLE " + cls.getSimpleName() + " ( ID INTEGER PRIMARY KEY ";

                            Field[] fields = cls.getDeclaredFields();
                            for (int j = 0; j < fields.length; j++) {
                                //Check if class field is foreign key
                                //DBSyncableClass annotation on the field type means automatic 1to1 foreign key field
                                Annotation[] fieldAnnotations = fields[j].getType().getAnnotations();
                                boolean fieldAnnotationFound = false;
                                for (int k = 0; k < fieldAnnotations.length; k++){
                                    if (fieldAnnotations[k].annotationType() == DBSyncableClass.class){
                                        fieldAnnotationFound = true;
                                    }
                                }
                                if (fieldAnnotationFound){
                                    // A reference field "owner" becomes the column "owner_fk",
                                    // holding the referenced model's ID.
                                    createTableStr += ", " + fields[j].getName() + "_fk" + " INTEGER ";
                                }
                                else //just a normal field or many to 1
                                {
                                    String[] oneToManyData = getOneToManyDataIfList(cls, fields[j]);
                                    if (oneToManyData != null) //Check if field is list of values
                                    {
                                        // For Event with List<User> guests this adds table
                                        // "Event_User_guests" (ID, User_id), keyed on the pair so
                                        // the same child is linked to a parent only once.
                                        additionalBuildString += "CREATE TABLE " + oneToManyData[0] + " ( ID INTEGER " + ","+oneToManyData[1]+"_id" + " INTEGER " + ",PRIMARY KEY(ID,"+oneToManyData[1]+"_id) );\n";
                                        // The parent only gets a marker column, e.g.
                                        // "Event_User_guests_mfk"; the children are found through
                                        // the link table.
                                        createTableStr += ", " + oneToManyData[0] + "_mfk" + " INTEGER ";
                                    }
                                    else
                                        createTableStr += ", " + fields[j].getName() + " "+ DBType.fromType(fields[j].getType());
                                }
                            }
                            createTableStr += " );";
                            // Link tables follow their parent's statement; the extra "\n" leaves
                            // blank lines that onCreate skips.
                            ret += createTableStr + "\n" + additionalBuildString + "\n";
                        }
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Any exception ends the scan, and the statements built so far are still returned.
        return ret;
    }

    /**
     * Class names of the application: on the device from the APK's dex. On the host (the JVM
     * under Robolectric) there is no dex, so the models package is listed from the class loader's
     * resources instead, a directory or a jar.
     */
    private static List<String> getApplicationClassNames() throws IOException, URISyntaxException {
        List<String> names = new ArrayList<>();
        try {
            DexFile df = new DexFile(TorsaraApplication.getContext().getPackageCodePath());
            for (Enumeration<String> iter = df.entries(); iter.hasMoreElements(); ) {
                names.add(iter.nextElement());
            }
        } catch (Exception e) {
            RLog.d("ORM", "No dex, listing the class loader: " + e);
        }
        if (names.isEmpty()) {
            String dir = "torsara/com/torsara/framework/models";
            Enumeration<URL> urls = ORM.class.getClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                List<String> paths = new ArrayList<>();
                if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (Enumeration<JarEntry> iter = jar.entries(); iter.hasMoreElements(); ) {
                        paths.add(iter.nextElement().getName());
                    }
                } else if (url.getProtocol().equals("file")) {
                    addFilePaths(new File(url.toURI()), dir, paths);
                }
                for (String path : paths) {
                    if (path.startsWith(dir + "/") && path.endsWith(".class")) {
                        names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
                    }
                }
            }
        }
        return names;
    }

    private static void addFilePaths(File file, String path, List<String> paths) {
        File[] children = file.listFiles();
        if (children == null) {
            paths.add(path);
            return;
        }
        for (File child : children) {
            addFilePaths(child, path + "/" + child.getName(), paths);
        }
    }

    /**
     * @return if field type is a parameterized list, the link table name and the element class name, else null.
     */
    private static String[] getOneToManyDataIfList(Class cls, Field f){
        // Returns {link table, element simple name}, e.g. {"Event_User_guests", "User"}. Only a
        // field declared exactly as List or ArrayList with a type argument qualifies; raw lists
        // give null.
        String[] ret = null;
        if (f.getType() == List.class || f.getType() == ArrayList.class) {
            Type type = f.getGenericType();
            if (type instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                Type[] typeArguments = parameterizedType.getActualTypeArguments();
                if (typeArguments.length > 0) {
                    // The type argument must be a plain class; a wildcard or nested generic fails
                    // this cast.
                    Class typeArgClass = (Class) typeArguments[0];
                    String tableName = cls.getSimpleName() + "_"+typeArgClass.getSimpleName()+"_"+f.getName();
                    ret = new String[2];
                    ret[0] = tableName;
                    ret[1] = typeArgClass.getSimpleName();
                }
            }
        }
        return ret;
    }
    /**
     * Same List/ArrayList rule as getOneToManyDataIfList, but yields the element class used to
     * load the children.
     */
    private static Class getCollectionInnerClass(Field f){
        Class ret = null;
        if (f.getType() == List.class || f.getType() == ArrayList.class) {
            Type type = f.getGenericType();
            if (type instanceof ParameterizedType) {
                ParameterizedType parameterizedType = (ParameterizedType) type;
                Type[] typeArguments = parameterizedType.getActualTypeArguments();
                if (typeArguments.length > 0) {
                    ret = (Class) typeArguments[0];
                }
            }
        }
        return ret;
    }

    /**
     * Command building and execution function.
     * @param model {@link BaseModel} class instance for insertion.
     * @return insert command executed
     */
    public static String performModelUpdate(BaseModel model){
        Class cls = model.getClass();
        // "insert or replace" overwrites any row with the same ID, so saving a model twice updates
        // it.
        String ret = "insert or replace into " + cls.getSimpleName() + " (ID  ";
        String values = "" + model.getId();
        Field[] fields = cls.getDeclaredFields();
        // Each pass appends one column name to ret and one value to values; the two lists must
        // stay in the same order.
        for (int i = 0; i < fields.length; i++) {
            String[] oneToManyData = getOneToManyDataIfList(cls, fields[i]);
            fields[i].setAccessible(true);

            //Is Model Foreign key?
            Annotation[] fieldAnnotations = fields[i].getType().getAnnotations();
            boolean fieldAnnotationFound = false;
            for (int k = 0; k < fieldAnnotations.length; k++){
                if (fieldAnnotations[k].annotationType() == DBSyncableClass.class){
                    fieldAnnotationFound = true;
                }
            }
            if (fieldAnnotationFound){
                ret += ", " + fields[i].getName() + "_fk";

                try {
                    BaseModel linked = (BaseModel) fields[i].get(model);
                    // Referenced models are saved first, by recursion. A reference to a model of
                    // the same class with the model's own ID is skipped, or the recursion would
                    // never end; a model of another class may share the ID (a conversation and
                    // its opponent, a group and its creator).
                    if ((linked!=null)&&!(linked.getClass() == cls && linked.getId().equals(model.getId()))) {//check for reference to self
                        performModelUpdate(linked);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else
            if (oneToManyData != null) { // List of objects
                ret += ", " + oneToManyData[0] + "_mfk";
            } else
                ret += ", " + fields[i].getName();

            try {
                // Each element gets its own link row (parent ID, child ID); non-BaseModel and null
                // elements are skipped.
                if (oneToManyData!=null){ //emulating mfk

                    Object object = fields[i].get(model);

                    // The parent's old link rows go first, so a child removed from the list stays
                    // removed.
                    if (object != null) {
                        SQLiteWorker.getInstance().getWrappedWritableDB().execSQL("delete from " + oneToManyData[0] + " where ID = ?", new Object[]{model.getId()});
                    }

                    if (object instanceof List ){
                        for (Object listObject : ((List) object)) {
                            if ((listObject instanceof BaseModel) && (listObject != null)) {
                                BaseModel baseModeListObject = (BaseModel)listObject;

                                String mfkTableName = oneToManyData[0];
                                String listObjectType = oneToManyData[1];

                                //Insert mfk insert of value
                                String mfkUpdateQuaries = "insert or replace into "+mfkTableName+" (ID  ,"+listObjectType+"_id"+") values ("
                                        +model.getId()+","+baseModeListObject.getId()+")";
                                SQLiteWorker.getInstance().getWrappedWritableDB().execSQL(mfkUpdateQuaries);
                            }
                        }
                    }

                    if (object instanceof Set ){
                        for (Object listObject : ((Set) object)) {
                            if ((listObject instanceof BaseModel) && (listObject != null)) {
                                BaseModel baseModeListObject = (BaseModel)listObject;

                                String mfkTableName = oneToManyData[0];
                                String listObjectType = oneToManyData[1];

                                //Insert mfk insert of value
                                String mfkUpdateQuaries = "insert or replace into "+mfkTableName+" (ID  ,"+listObjectType+"_id"+") values ("
                                        +model.getId()+","+baseModeListObject.getId()+")";
                                SQLiteWorker.getInstance().getWrappedWritableDB().execSQL(mfkUpdateQuaries);
                            }
                        }
                    }

                    // A List or Set value is not a BaseModel, so the _mfk column is written as
                    // NULL; reads rebuild the children from the link table only.
                    if ((object !=null)&&(object instanceof BaseModel)) {
                        values += ", " + ((BaseModel)object).getId();
                    } else {
                        values += ", NULL";
                    }
                }
                else //no list
                {
                    if (fieldAnnotationFound) //Check if field is model reference
                    {
                        Object annotatedModel = fields[i].get(model);
                        if ((annotatedModel !=null)&&(annotatedModel instanceof BaseModel)){
                            values += ", " + ((BaseModel)fields[i].get(model)).getId();
                        }
                        else
                        if (annotatedModel==null){
                            values += ", NULL";
                        }
                    }
                    else
                    if ((fields[i].getType() == String.class)&&(fields[i].get(model) !=null)) {
                        // Strings are quoted and escaped through sqlEscapeString.
                        values += ", " + DatabaseUtils.sqlEscapeString(((String) fields[i].get(model))) + "";
                    }else if ((fields[i].getType() == Boolean.class)&&(fields[i].get(model)!=null)) {
                        // Booleans are stored as 1 or 0, matching the == 1 test when reading and
                        // the 1/0 values used by getByField.
                        values += ", " + (((Boolean) fields[i].get(model))?1:0) + "";
                    }else if ((fields[i].getType() == Date.class)&&(fields[i].get(model)!=null)) {
                        // Dates are stored as epoch milliseconds, e.g. new Date(1500) becomes
                        // 1500.
                        values += ", " + (((Date) fields[i].get(model)).getTime()) + "";
                    }else
                        values += ", " + fields[i].get(model);

                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        ret += ") values (" + values + ")";
        SQLiteWorker.getInstance().getWrappedWritableDB().execSQL(ret);
        // Returns the statement after it has already been executed.
        return ret;
    }

    /**
     * Build getter for field numeric value
     * @param cls class to get
     * @param fieldName field to test
     * @param value field value
     * @return query for read operation
     */
    public static String buildGetByNumericValue(Class cls, String fieldName, Long value){
        // fieldName is inserted as given, so it must be an existing column name. A null value
        // gives "= null", which matches no row.
        String ret = "SELECT *";
        ret += " FROM " + cls.getSimpleName() + " WHERE " + fieldName + " = " + value;
        return ret;
    }
    /**
     * Build getter for field string value
     * @param cls class to get
     * @param fieldName field to test
     * @param value field value
     * @return query for read operation
     */
    public static String buildGetByStringValue(Class cls, String fieldName, String value){
        String ret = "SELECT *";
        // A null value produces "= NULL", which matches no row in SQL; use IS NULL semantics
        // elsewhere if needed.
        ret += " FROM " + cls.getSimpleName() + " WHERE " + fieldName + " = "
                + (value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value));
        return ret;
    }
    /**
     * Build for object by ID
     * @param cls class to get
     * @param id object id to get
     * @return query for read operation
     */
    public static String buildGetByID(Class cls, Long id){
        String ret = "SELECT *";
        ret += " FROM " + cls.getSimpleName() + " WHERE ID = " + id;
        return ret;
    }
    /**
     * Build query for all objects of given class
     * @param cls class to get
     * @return query for read operation
     */
    public static String buildGetAll(Class cls){
        String ret = "SELECT *";
        ret += " FROM " + cls.getSimpleName();
        return ret;
    }
    /**
     * Get all objects registered for given class from db
     * @param cls class to get
     * @return list of read objects
     */
    public static List<BaseModel> getAll(Class cls){
        return buildObjectByGetQuery(cls, buildGetAll(cls));
    }

    /**
     * Gets one object by id
     * @param cls class to get
     * @param id object id to get
     * @return object or null
     */
    public static BaseModel getById(Class cls, Long id){
        List<BaseModel> objects = buildObjectByGetQuery(cls, buildGetByID(cls,id));
        return objects.size()>0?objects.get(0):null;
    }

    /**
     * Gets one object by field value.
     * If more than one exists - take only first one
     * @param cls class to get
     * @param fieldName field to test
     * @param value field value
     * @return object or null
     */
    public static BaseModel getByField(Class cls, String fieldName, Long value){
        List<BaseModel> objects = buildObjectByGetQuery(cls, buildGetByNumericValue(cls, fieldName, value));
        return objects.size()>0?objects.get(0):null;
    }


    /**
     * Gets one object by field value.
     * If more than one exists - take only first one
     * @param cls class to get
     * @param fieldName field to test
     * @param value field value
     * @return object or null
     */
    public static BaseModel getByField(Class cls, String fieldName, Boolean value){
        // value must be non-null; it is unboxed to 1 or 0 to match how booleans are stored.
        List<BaseModel> objects = buildObjectByGetQuery(cls, buildGetByNumericValue(cls, fieldName, value?(long)1:(long)0));
        return objects.size()>0?objects.get(0):null;
    }

    /**
     * Gets list of all object by field value.
     *
     * @param cls class to get
     * @param fieldName field to test
     * @param value field value
     * @return list of objects or null
     */
    public static List<BaseModel> getAllByField(Class cls, String fieldName, Boolean value){
        List<BaseModel> objects = buildObjectByGetQuery(cls, buildGetByNumericValue(cls, fieldName, value?(long)1:(long)0));
        // Returns null, not an empty list, when nothing matches, so callers must check for null.
        return objects.size()>0?objects:null;
    }

    /**
     * Gets list of all object by field value.
     *
     * @param cls class to get
     * @param fieldName field to test
     * @param value field value
     * @return list of objects or null
     */
    public static List<BaseModel> getAllByField(Class cls, String fieldName, Long value){
        List<BaseModel> objects = buildObjectByGetQuery(cls, buildGetByNumericValue(cls, fieldName, value));
        return objects.size()>0?objects:null;
    }

    /**
     * Gets one object by string field value.
     * If more than one exists - take only first one
     * @param cls class to get
     * @param fieldName field to test
     * @param value field value
     * @return object or null
     */
    public static BaseModel getByField(Class cls, String fieldName, String value){
        List<BaseModel> objects = buildObjectByGetQuery(cls, buildGetByStringValue(cls, fieldName, value));
        return objects.size()>0?objects.get(0):null;
    }

    /**
     * Gets one object by {@link BaseModel} field value.
     * If more than one exists - take only first one
     * @param cls class to get
     * @param fieldName field to test
     * @param value field value
     * @return object or null
     */
    public static BaseModel getByField(Class cls, String fieldName, BaseModel value){
        // Looks up by the reference column "<fieldName>_fk" using the given model's ID; value must
        // be non-null.
        List<BaseModel> objects = buildObjectByGetQuery(cls, buildGetByNumericValue(cls, fieldName+"_fk", value.getId()));
        return objects.size()>0?objects.get(0):null;
    }

    public static List<BaseModel> getMFKObjectsById(String tblName, Class linkedClass, Long id){
        SQLiteDatabase db = SQLiteWorker.getInstance().getWrappedWritableDB();
        Cursor cursor = db.rawQuery("SELECT * FROM " + tblName + " WHERE ID = " + id, null);

        ArrayList<Long> objectsIds = new ArrayList<>();
        List<BaseModel> objects = new ArrayList<>();
        // Every link row for the parent ID is read; each column other than ID holds one child ID.
        if (cursor.moveToFirst()){ //have any childs

            do { //inside childs ID
                for (int i=0;i<cursor.getColumnCount();i++){
                    String colName = cursor.getColumnName(i);
                    if (colName.toLowerCase().equals("id")) { //skip base id
                        continue;
                    }
                    Long currentId = cursor.getLong(i);
                    objectsIds.add(currentId);
                }
            } while(cursor.moveToNext());
        }
        cursor.close();

        // ArrayList.toString turns [3, 7] into "[3, 7]", rewritten here to "(3, 7)" for the IN
        // clause.
        objects = buildObjectByGetQuery(linkedClass, "SELECT * FROM " + linkedClass.getSimpleName() + " WHERE ID in " + objectsIds.toString().replaceAll("\\[","(").replaceAll("\\]",")"));

        return objects;
    }

    //Base function to get object list from defined query
    public static List<BaseModel> buildObjectByGetQuery(Class cls, String query){
        List<BaseModel> objects = new ArrayList<BaseModel>();

        SQLiteDatabase db = SQLiteWorker.getInstance().getWrappedWritableDB();
        Cursor cursor = db.rawQuery(query, null);
        List<BaseModel> inProgress = modelsInProgress.get();
        int depth = inProgress.size();

        if (cursor.moveToFirst()){
            do {
                try {
                    // The class needs an accessible no-argument constructor.
                    BaseModel model = (BaseModel) cls.newInstance();
                    RLog.d("AAA", "MODEL " + model);

                    //search for model id (setting base model id is default behaviour until we will have some collisions)
                    for (int i=0;i<cursor.getColumnCount();i++){
                        String colName = cursor.getColumnName(i);
                        if (colName.toLowerCase().equals("id")) { //base id
                            model.setId(cursor.getLong(i));
                        }
                    }
                    inProgress.add(model);

                    for (int i=0;i<cursor.getColumnCount();i++){
                        String colName = cursor.getColumnName(i);

                        Field[] fields = cls.getDeclaredFields();
                        for (Field f : fields) {
                            String fieldName = f.getName();
                            try {
                                f.setAccessible(true);
                                // Columns map to fields by exact name; non-NULL values of field
                                // types not listed below are left unset.
                                if (colName.equals(fieldName)) {
                                    // NULL was saved from a null value and reads back as null,
                                    // not as the 0, false or 1970 that getInt/getLong give.
                                    if (cursor.isNull(i)) {
                                        f.set(model, null);
                                    } else if (f.getType() == String.class) {
                                            f.set(model, cursor.getString(i));
                                    } else if (f.getType() == Integer.class) {
                                        f.set(model, cursor.getInt(i));
                                    } else if (f.getType() == Long.class) {
                                            f.set(model, cursor.getLong(i));
                                    } else if (f.getType() == Date.class) {
                                            f.set(model, new Date(cursor.getLong(i)));
                                    } else if (f.getType() == Float.class) {
                                        f.set(model, cursor.getFloat(i));
                                    } else if (f.getType() == Double.class) {
                                        f.set(model, cursor.getDouble(i));
                                    } else  if (f.getType() == Boolean.class){
                                        f.set(model, cursor.getInt(i) == 1);
                                    }
                                } else if (colName.equals(fieldName + "_fk")) {
                                    // A stored ID of a model of the field's class still being read
                                    // means a reference to itself (the write side skipped saving
                                    // it for the same reason) or back to a model referencing it.
                                    BaseModel modelInProgress = getModelInProgress(f.getType(), cursor.getLong(i));
                                    if (modelInProgress == null) {
                                        // The referenced model is loaded by recursion with its own
                                        // query; if its row is missing the field is set to null.
                                        List<BaseModel> foreignObject = buildObjectByGetQuery(f.getType(), buildGetByID(f.getType(), cursor.getLong(i)));
                                        if (foreignObject.size()>0) {
                                            f.set(model, foreignObject.get(0));
                                        } else {
                                            f.set(model,null);
                                        }
                                    } else { //reference to itself or back
                                        f.set(model, modelInProgress);
                                    }
                                } else if (colName.endsWith(fieldName + "_mfk")){
                                    Class linkedClass = getCollectionInnerClass(f);
                                    List<BaseModel> linkedModels = getMFKObjectsById(getOneToManyDataIfList(cls, f)[0], linkedClass, model.getId());
                                    f.set(model, linkedModels);

                                }

                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    RLog.d("AAA", "++++ " + model);
                    objects.add(model);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Read or dropped, the row's model is no longer in progress.
                inProgress.subList(depth, inProgress.size()).clear();
            } while(cursor.moveToNext());
        }
        cursor.close();

        return objects;
    }

    private static BaseModel getModelInProgress(Class cls, long id) {
        for (BaseModel model : modelsInProgress.get()) {
            if (model.getClass() == cls && model.getId() == id) {
                return model;
            }
        }
        return null;
    }
}
