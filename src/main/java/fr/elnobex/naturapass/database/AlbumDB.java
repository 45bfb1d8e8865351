/*
 * Stores album records in a content-provider table through a single lazily created instance. Most
 * reads and writes call updateUri first, which resets uri to the table address. add is an upsert
 * keyed on c_id: get(int) decides whether to insert or to hand off to update. getAlbumByGroup
 * narrows rows by group and by a tab-specific set of c_link values, which is where an item's type
 * is kept.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import fr.elnobex.naturapass.bean.AlbumItem;
import fr.jaldalia.semprita.providers.DatabaseContentProvider;

import java.util.ArrayList;

public class AlbumDB
{
    private Uri uri;
    /**
     * Created on the first getInstance call and shared afterwards.
     */
    private static AlbumDB db;
    private DatabaseContentProvider provider ;

    private AlbumDB()
    {
        uri     = Uri.parse("content://fr.jaldalia.semprita.database/tb_album");
        provider = new DatabaseContentProvider();
    }

    public static AlbumDB getInstance()
    {
        if( db == null ) {
            db = new AlbumDB();
        }
        return db;
    }

    public void updateUri(){
        // Reassigns the same table URI set in the constructor.
        uri     = Uri.parse("content://fr.jaldalia.semprita.database/tb_album");
    }

    public int add(AlbumItem item)
    {

        ContentValues values = new ContentValues();
        values.put( "c_id", item.id);
        values.put( "c_title", item.name);
        // The item's type goes into the c_link column and is read back from it as an int.
        values.put( "c_link", item.type);
        values.put( "c_group_id", item.groupId);
        values.put( "c_owner_id", item.ownerId);

        values.put( "c_create_date", item.created);
        values.put( "c_update_date", item.updated);

        // Existence check by album id; a non-null result sends the item to update instead of
        // insert.
        AlbumItem itemSelect = get(item.id);

        if (itemSelect == null){

            updateUri();
            Uri id = provider.insert(uri, values);
            String lastPathSegment = id.getLastPathSegment();

            int ID = -1;
            try{ // if the last path segment isn't a number, keep -1 as default value.
                ID = Integer.parseInt(lastPathSegment);
            }catch(Exception e){}

            return ID;

        }else{

            // Returns the number of rows changed, unlike the insert branch, which returns a row
            // id.
            return update(item);
        }

    }


    public int update(AlbumItem item)
    {
        ContentValues values = new ContentValues();

        values.put( "c_title", item.name);
        values.put( "c_link", item.type);
        values.put( "c_group_id", item.groupId);
        values.put( "c_owner_id", item.ownerId);
        values.put( "c_create_date", item.created);
        values.put( "c_update_date", item.updated);

        try{
        	updateUri();
            // Matches on album id only; returns the number of rows changed, or -1 if the provider
            // throws.
            return provider.update( uri, values, "c_id=?", new String[] { item.id + "" });
        } catch(Exception e){
            e.printStackTrace();
        }
        return -1;

    }

    /**
     * Rewrites only the title and leaves the other columns untouched; returns rows changed, or -1
     * on error.
     */
    public int updateName(AlbumItem item)
    {
        ContentValues values = new ContentValues();
        values.put( "c_title", item.name);

        try{
        	updateUri();
            return provider.update( uri, values, "c_id=?", new String[] { item.id + "" });
        } catch(Exception e){
            e.printStackTrace();
        }
        return -1;

    }

    /**
     * Returns null when no row matches or the query throws.
     */
    public AlbumItem get(int itemID)
    {
        AlbumItem item = null;
        try
        {
        	
        	updateUri();
            Cursor cursor = provider.query(uri, new String[] {
                                            "c_id",
                                            "c_title",
                                            "c_link",
                                            "c_owner_id",
                                            "c_group_id",
                                            "c_create_date",
                                            "c_update_date"

                                            }, "c_id=?",
                                            new String[]{itemID + ""}, null );

            if(cursor.moveToNext())
            {
                item = new AlbumItem();
                item.id = cursor.getInt(0);
                item.name = cursor.getString(1);
                item.type = cursor.getInt(2);
                // The projection puts owner before group, so index 3 is the owner and index 4 is
                // the group, the reverse of the order used by add.
                item.ownerId = cursor.getInt(3);
                item.groupId = cursor.getInt(4);
                item.created = cursor.getString(5);
                item.updated = cursor.getString(6);
            }

            if(cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return item;

    }

    /**
     * Returns every album with no filter; the list is empty on no rows or error.
     */
    public ArrayList<AlbumItem> get()
    {
        ArrayList<AlbumItem> list = new ArrayList<AlbumItem>();

        try
        {

        	updateUri();
            Cursor cursor = provider.query(uri, new String[] {

                    "c_id",
                    "c_title",
                    "c_link",
                    "c_owner_id",
                    "c_group_id",
                    "c_create_date",
                    "c_update_date"

            }, null, null, null );

            // Scroll throw the Cursor

            if (cursor.moveToFirst()) {
                do {
                    AlbumItem item = new AlbumItem();
                    item.id = cursor.getInt(0);
                    item.name = cursor.getString(1);
                    item.type = cursor.getInt(2);
                    item.ownerId = cursor.getInt(3);
                    item.groupId = cursor.getInt(4);
                    item.created = cursor.getString(5);
                    item.updated = cursor.getString(6);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch( Exception e ){
            e.printStackTrace();
        }

        return list;
    }
    
    public ArrayList<AlbumItem> getAlbumByGroup(int groupId, int tabPosition)
    {
        ArrayList<AlbumItem> list = new ArrayList<AlbumItem>();

        try {
            updateUri();
            // The group id is joined straight into the selection text, so no selection arguments
            // are passed to the query.
            String selection = "(c_group_id=" + groupId + ")";

            // Tabs 0, 1 and 2 each add a fixed c_link set; any other tab keeps only the group
            // filter. For example, group 7 on tab 1 gives "(c_group_id=7) AND (c_link IN
            // (206,208,210,209,207,211))".
            switch (tabPosition){
                case 0:

                    selection += " AND (c_link IN (200,202,204,203,201,205))";
                    break;

                case 1:
                    selection += " AND (c_link IN (206,208,210,209,207,211))";
                    break;

                case 2:
                    selection += " AND (c_link IN (212,213,214,215))";
                    break;

            }

            Cursor cursor = provider.query(uri, new String[] {

                    "c_id",
                    "c_title",
                    "c_link",
                    "c_owner_id",
                    "c_group_id",
                    "c_create_date",
                    "c_update_date"

            }, selection, null, null);


            // Scroll throw the Cursor

            if (cursor.moveToFirst()) {
                do {
                    AlbumItem item = new AlbumItem();
                    item.id = cursor.getInt(0);
                    item.name = cursor.getString(1);
                    item.type = cursor.getInt(2);
                    item.ownerId = cursor.getInt(3);
                    item.groupId = cursor.getInt(4);
                    item.created = cursor.getString(5);
                    item.updated = cursor.getString(6);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch( Exception e ){
            e.printStackTrace();
        }

        return list;
    }
    
    public int getTotalRowsinTable()
    {

    	updateUri();
        String counterQuery = "count(*)";

        //query with count
        Cursor countCursor = provider.query(uri, new String[]{counterQuery}, null, null, null );

        //if count all the rows
        if (countCursor.getCount() == 0) {
            countCursor.close();
            return 0;
        }else{
            countCursor.moveToFirst();

            //get row count
            int Count = countCursor.getInt(0);
            countCursor.close();
            return Count;
        }

    }

    public int delete()
    {
        // Deletes every album row; the null selection removes all rows.
        return provider.delete(uri, null, null);
    }

}
