/*
 * Exercises DBAdapter's static storage calls with the Robolectric application context: holders and
 * which one is current, positions and the last position of each holder, push messages with their
 * read, state and address fields, and a full wipe. Each test writes rows built by the holder,
 * position and message helpers and reads them back through DBAdapter's own getters, so writes and
 * reads check each other. The position test also registers a ContentObserver on the position URI
 * and counts the change notifications that the writes send.
 */
package com.brasavel.capsule.database;

import android.content.Context;
import android.database.ContentObserver;

import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.capsule.constants.ContentUri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

    private Context ctx;

    @Before
    public void setUp() {
        // Every DBAdapter call takes this context. The first assertion of the holder test needs
        // storage to start out empty.
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * The name is "watch" plus the id, so holder(3) is named "watch3", which the lookup by id in
     * the first test checks.
     */
    private static HolderBean holder(long id) {
        HolderBean holder = new HolderBean();
        holder.setHolderId(id);
        holder.setHolderName("watch" + id);
        return holder;
    }

    /**
     * Latitude and longitude are the same for every row, so only the holder id and the date tell
     * these positions apart.
     */
    private static HolderPositionDto position(long holderId, String date) {
        HolderPositionDto dto = new HolderPositionDto();
        dto.setHolderID(holderId);
        dto.setDate(date);
        dto.setLatitude(22.5);
        dto.setLongitude(113.9);
        return dto;
    }

    /**
     * Every message gets type 14, so only the holder, the message id and the date differ between
     * messages.
     */
    private static PushMessageData message(long holderId, long messageId, String date) {
        PushMessageData data = new PushMessageData();
        data.setHolderId(holderId);
        data.setMessageId(messageId);
        data.setDate(date);
        data.setType(14);
        return data;
    }

    /**
     * Built with a null Handler, so no Handler posts the call. The test reads changes right after
     * the writes and never idles a looper.
     */
    private static class CountingObserver extends ContentObserver {
        int changes;

        CountingObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            changes++;
        }
    }

    @Test
    public void currentHolderIsTheMarkedOneElseTheFirst() {
        assertNull(DBAdapter.getCurrentHolder(ctx));
        DBAdapter.saveHolders(ctx, Arrays.asList(holder(1), holder(2), holder(3)));
        assertEquals(1, DBAdapter.getCurrentHolder(ctx).getHolderId());

        DBAdapter.setCurrentHolder(ctx, 2);
        assertEquals(2, DBAdapter.getCurrentHolder(ctx).getHolderId());
        assertEquals("watch3", DBAdapter.getHolderById(ctx, 3).getHolderName());

        // A new list that still holds the current holder keeps the mark.
        DBAdapter.saveHolders(ctx, Arrays.asList(holder(3), holder(2)));
        assertEquals(2, DBAdapter.getCurrentHolder(ctx).getHolderId());
        // getHolders follows the order of the last saved list, so 3 comes before 2.
        assertEquals(3, DBAdapter.getHolders(ctx).get(0).getHolderId());

        // Without it, the first holder is current.
        DBAdapter.saveHolders(ctx, Arrays.asList(holder(4), holder(3)));
        assertEquals(4, DBAdapter.getCurrentHolder(ctx).getHolderId());
    }

    @Test
    public void lastPositionPerHolderAndObserversAreTold() {
        CountingObserver positions = new CountingObserver();
        // Passing true makes URIs under POSITION_CONTENT_URI notify this observer too.
        ctx.getContentResolver().registerContentObserver(ContentUri.POSITION_CONTENT_URI, true, positions);

        DBAdapter.addPositions(ctx, Arrays.asList(position(1, "2024-05-01 08:00:00"),
                position(1, "2024-05-01 09:00:00")));
        DBAdapter.addHolderPosition(ctx, position(2, "2024-05-01 07:00:00"));
        // Holder 1 has two fixes and gets the later one, 09:00. Holder 2 has its only fix, and
        // holder 3 has none, so its lookup gives null.
        assertEquals("2024-05-01 09:00:00", DBAdapter.getLastPosition(ctx, 1).getDate());
        assertEquals("2024-05-01 07:00:00", DBAdapter.getLastPosition(ctx, 2).getDate());
        assertNull(DBAdapter.getLastPosition(ctx, 3));

        // The same day's list fetched again leaves its last fix as the last position.
        DBAdapter.addPositions(ctx, Arrays.asList(position(1, "2024-05-01 08:00:00"),
                position(1, "2024-05-01 09:00:00")));
        assertEquals("2024-05-01 09:00:00", DBAdapter.getLastPosition(ctx, 1).getDate());
        // Three notifications: one per addPositions call and one for addHolderPosition. A batch of
        // two positions therefore counts once, not twice.
        assertEquals(3, positions.changes);
    }

    @Test
    public void pushDataReadAndUnread() {
        List<PushMessageData> list = new ArrayList<PushMessageData>();
        list.add(message(1, 10, "2024-05-01 08:00:00"));
        list.add(message(1, 11, "2024-05-02 08:00:00"));
        DBAdapter.savePushDataList(ctx, list, 1);
        DBAdapter.savePushData(ctx, message(2, 20, "2024-05-03 08:00:00"));
        // Holder 2's message is saved separately, so holder 1's count is 2 and leaves it out.
        assertEquals(2, DBAdapter.countAllPushData(ctx, 1));

        // Newest first.
        List<PushMessageData> stored = DBAdapter.getPushMessageDatas_limit(ctx, 1, 20);
        // Newest date first: message 11 (May 2) comes before message 10 (May 1).
        assertEquals(11, stored.get(0).getMessageId());
        assertEquals(10, stored.get(1).getMessageId());
        // The last argument caps the rows, so a limit of 1 returns one message.
        assertEquals(1, DBAdapter.getPushMessageDatas_limit(ctx, 1, 1).size());

        // stored.get(1) is message 10, so only it turns read; message 11 at index 0 stays at 0.
        DBAdapter.updateIsRead(ctx, stored.get(1));
        stored = DBAdapter.getPushMessageDatas_limit(ctx, 1, 20);
        assertEquals(0, stored.get(0).getIsRead());
        assertEquals(1, stored.get(1).getIsRead());

        // Marks every message of holder 1 read. Holder 2's message stays unread, as the check
        // after the loop shows.
        DBAdapter.updatePushDataToRead(ctx, 1);
        for (PushMessageData data : DBAdapter.getPushMessageDatas_limit(ctx, 1, 20)) {
            assertEquals(1, data.getIsRead());
        }
        assertEquals(0, DBAdapter.getPushMessageDatas_limit(ctx, 2, 20).get(0).getIsRead());

        // The SOS alert marks its message read by time and holder.
        DBAdapter.updateIsReadBy(ctx, "2024-05-03 08:00:00", 2);
        assertEquals(1, DBAdapter.getPushMessageDatas_limit(ctx, 2, 20).get(0).getIsRead());

        // The server's copy fetched again does not make a read message unread.
        DBAdapter.savePushDataList(ctx, list, 1);
        assertEquals(2, DBAdapter.countAllPushData(ctx, 1));
        // Index 0 is message 11, read since updatePushDataToRead, and the save keeps it at 1.
        assertEquals(1, DBAdapter.getPushMessageDatas_limit(ctx, 1, 20).get(0).getIsRead());
    }

    @Test
    public void pushDataStateAddressAndDelete() {
        DBAdapter.savePushDataList(ctx, Arrays.asList(message(1, 10, "2024-05-01 08:00:00"),
                message(1, 11, "2024-05-02 08:00:00")), 1);

        // Message 10 gets state 1 and message 11 gets -1. Newest first puts 11 at index 0, so the
        // -1 comes first.
        DBAdapter.updatePushDataState(ctx, 10, 1);
        DBAdapter.updatePushDataState(ctx, 11, -1);
        List<PushMessageData> stored = DBAdapter.getPushMessageDatas_limit(ctx, 1, 20);
        assertEquals(-1, stored.get(0).getState());
        assertEquals(1, stored.get(1).getState());

        // The message is matched by one built with message 10's holder, id and date. The address
        // lands at index 1 because 10 is the older message.
        DBAdapter.updateMessageAdress(ctx, "Main Street 1", message(1, 10, "2024-05-01 08:00:00"));
        assertEquals("Main Street 1", DBAdapter.getPushMessageDatas_limit(ctx, 1, 20).get(1).getAddress());

        // Deleting by message id 11 leaves only message 10.
        DBAdapter.deletePushData(ctx, 11);
        stored = DBAdapter.getPushMessageDatas_limit(ctx, 1, 20);
        assertEquals(1, stored.size());
        assertEquals(10, stored.get(0).getMessageId());
    }

    @Test
    public void delAllDataEmptiesEverything() {
        DBAdapter.saveHolders(ctx, Arrays.asList(holder(1)));
        DBAdapter.addHolderPosition(ctx, position(1, "2024-05-01 08:00:00"));
        DBAdapter.savePushData(ctx, message(1, 10, "2024-05-01 08:00:00"));

        DBAdapter.delAllData(ctx);

        assertNull(DBAdapter.getCurrentHolder(ctx));
        assertTrue(DBAdapter.getHolders(ctx).isEmpty());
        assertNull(DBAdapter.getLastPosition(ctx, 1));
        assertEquals(0, DBAdapter.countAllPushData(ctx, 1));
        assertTrue(DBAdapter.getList_limit(ctx, 20).isEmpty());
    }
}
