/*
 * Caches one messages string per conversation in a content-provider table, reached through a
 * single lazily created instance. add is an upsert keyed on the conversation id: it inserts a full
 * row when get finds nothing, and otherwise calls update. update only ever rewrites the messages
 * column. The two readers build a ChatItem from the first matching row.
 */
package fr.elnobex.naturapass.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.ChatItem;
import fr.jaldalia.semprita.providers.DatabaseContentProvider;

public class ChatDB
{

    private static ChatDB db;
    private DatabaseContentProvider provider;
    private Uri uri;

    private ChatDB(){

        uri = Uri.parse("content://fr.jaldalia.semprita.database/tb_chat");
        provider = new DatabaseContentProvider();
    }

    public static ChatDB getInstance(){

        if( db == null )
            db = new ChatDB();
        return db;
    }


    /**
     * Returns the new row id on insert (-1 if unparseable), or the rows changed on the update
     * path.
     */
    public int add(int mConversationID, int mMemberID, int mCurrent, String content)
    {

        ContentValues values = new ContentValues();

        values.put( "c_conver_id", mConversationID);
        values.put( "c_member_id", mMemberID);
        values.put( "c_js_messengers", content);
        values.put( "c_current_id", mCurrent);

        // The lookup is by conversation alone, so a second add with a different member or current
        // id still updates the existing row.
        ChatItem itemSelect = get(mConversationID);

        //Add new if no chat is stored for this conversation ID
        if (itemSelect == null){

            Uri id = provider.insert(uri, values);
            String lastPathSegment = id.getLastPathSegment();
            int ID = -1;
            try{ // if the last path segment isn't a number, keep -1 as default value.
                ID = Integer.parseInt(lastPathSegment);
            }catch(Exception e){}
            return ID;

        }else{
            //if chat exists, replace its messages json
           return update(mConversationID, content) ;
        }

    }


    /**
     * Rewrites only c_js_messengers; member and current ids stored by add are never changed here.
     */
    public int update(int mConverId, String content)
    {

        ContentValues values = new ContentValues();

        // Null or empty content returns 0 with no write, so update cannot clear the stored
        // messages.
        if(!TextUtils.isEmpty(content))
            values.put( "c_js_messengers", content);
        else return 0 ;
        
        try
        {
            // Returns the number of rows changed; 0 also covers a provider exception, so 0 does
            // not tell a failure from no match.
            return provider.update( uri, values, "c_conver_id=?",
                                    new String[]{ mConverId + "" });
        } catch(Exception e){
            e.printStackTrace();
        }

        return 0 ;

    }


    /**
     * Returns the first row for the conversation, or null on no match or error.
     */
    public ChatItem get(int mConverID)
    {
        ChatItem chat = null;
        try {

        Cursor cursor = provider.query(uri, new String[]{

                "c_conver_id",
                "c_member_id",
                "c_js_messengers",
                "c_current_id"
        },
        "c_conver_id=?"
        , new String[]{ String.valueOf(mConverID)}, null);

        if(cursor.moveToNext())
            chat = new ChatItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3));

        if(cursor!=null && !cursor.isClosed()) {
            cursor.close();
        }
        } catch(Exception e){
            e.printStackTrace();
        }

        return chat;

    }

    /**
     * Filters on c_conver_id and c_current_id, not on c_member_id; returns null on no match or
     * error.
     */
    public ChatItem getByMemberId(int mConverID, int mCurrentUser)
    {
        ChatItem chat = null;
        try {

            Cursor cursor = provider.query(uri, new String[]{

                            "c_conver_id",
                            "c_member_id",
                            "c_js_messengers",
                            "c_current_id"
                        },
                    "c_conver_id = ? AND c_current_id = ? ", new String[]{ String.valueOf(mConverID), String.valueOf(mCurrentUser)}, null);

            if(cursor.moveToNext())
                chat = new ChatItem(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getInt(3));

            if(cursor!=null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        return chat;

    }

    public int getTotalRowsinTable(){

        String counterQuery = "count(*)";

        //query with count
        Cursor countCursor = provider.query(uri, new String[]{counterQuery},null, null, null);
        //if count all the rows
        if (countCursor.getCount() == 0) {
            countCursor.close();
            return 0;
        } else {
            countCursor.moveToFirst();

            //get row count
            int count = countCursor.getInt(0);
            countCursor.close();
            return count;
        }
    }

    public int delete() {
        // Null selection removes every cached conversation.
        return provider.delete(uri, null, null);
    }


}
