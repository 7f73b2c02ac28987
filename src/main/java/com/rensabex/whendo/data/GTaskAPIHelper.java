/*
 * Mirrors local list and note edits onto Google Tasks through blocking calls on the one shared
 * Tasks client passed to the constructor. Many requests use partial responses, so the returned
 * objects often hold only the new etag, or id and etag. Tree edits are built from sequences of
 * insert, move, update and delete calls. Children are placed under a parent one at a time, each
 * after the sibling placed before it, and status resets follow the moves. Several methods return
 * null when a fetched task is flagged deleted, so callers must check for null as well as for
 * exceptions.
 */
package com.rensabex.whendo.data;

import android.util.Pair;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.rensabex.whendo.model.Note;
import com.rensabex.whendo.util.DateTimeUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class GTaskAPIHelper {

    /**
     * Client for every request, set only by the constructor.
     */
    private Tasks mService = null;

    GTaskAPIHelper(Tasks service){
        mService = service;
    }

    /**
     * Pages through all task lists and keeps each page object as it is rather than merging their
     * items. Each page carries only its etag, its next page token and the ids of its lists. The
     * loop ends when the token is null or empty, so a single page of results gives a one-element
     * list.
     */
    ArrayList<TaskLists> getTaskLists() throws Exception{
        ArrayList<TaskLists> tasklistsarray = new ArrayList<>();
        String pageToken = null;
        do {
            Tasks.Tasklists.List request = mService.tasklists().list();
            if (pageToken != null) {
                request.setPageToken(pageToken);
            }

            TaskLists tasklists = request.setFields("etag, nextPageToken, items(id)").execute();
            pageToken = tasklists.getNextPageToken();

            tasklistsarray.add(tasklists);
        } while (pageToken != null && !pageToken.isEmpty());

        return tasklistsarray;
    }

    /**
     * Uses the same paging as getTaskLists but requests no items, so each page brings back only
     * its etag and next page token.
     */
    ArrayList<TaskLists> getTaskListsEtag() throws Exception{
        ArrayList<TaskLists> tasklistsarray = new ArrayList<>();
        String pageToken = null;
        do {
            Tasks.Tasklists.List request = mService.tasklists().list();
            if (pageToken != null) {
                request.setPageToken(pageToken);
            }

            TaskLists tasklists = request.setFields("etag, nextPageToken").execute();
            pageToken = tasklists.getNextPageToken();

            tasklistsarray.add(tasklists);
        } while (pageToken != null && !pageToken.isEmpty());

        return tasklistsarray;
    }

    void removeList(String gtasklistid) throws Exception{
        mService.tasklists().delete(gtasklistid).execute();
    }

    /**
     * Returns only the id, etag and title of the list.
     */
    TaskList getTaskList(String gtasklistid) throws Exception{
        return mService.tasklists().get(gtasklistid).setFields("id, etag, title").execute();
    }

    /**
     * Same request as getTaskList but without the id field.
     */
    TaskList getTaskListUpdate(String gtasklistid) throws Exception{
        return mService.tasklists().get(gtasklistid).setFields("etag, title").execute();
    }

    /**
     * The reply holds only the id the server assigned and the etag, which later calls on this list
     * need.
     */
    TaskList addList(String title) throws Exception{
        TaskList gtasklist = new TaskList();
        gtasklist.setTitle(title);
        return mService.tasklists().insert(gtasklist).setFields("id, etag").execute();
    }

    /**
     * Reads the list with only its id before the update, so the object sent holds just the id and
     * the new title. The result holds only the new etag.
     */
    TaskList setList(String gtasklistid, String title) throws Exception{
        TaskList gtasklist = mService.tasklists().get(gtasklistid).setFields("id").execute();
        gtasklist.setTitle(title);
        return mService.tasklists().update(gtasklistid, gtasklist).setFields("etag").execute();
    }

    /**
     * Fetches only the etag of one task.
     */
    Task getTaskUpdate(String gtasklistid, String gnoteid) throws Exception{
        return mService.tasks().get(gtasklistid, gnoteid).setFields("etag").execute();
    }

    /**
     * Deletes a task after lifting the given children to its own level. Each child is moved under
     * the removed task's parent, or to top level when it has none, and the children are chained.
     * The first goes right after the removed task and each later one after the child before it;
     * for children A and B, A goes after the task and B after A. Only the first value of each pair
     * is read. Returns the etag-only move results, or null with nothing changed if the task is
     * already flagged deleted.
     */
    List<Task> removeTask(String gtasklistid, String gnoteid, List<Pair<String, Long>> childspairs) throws Exception{
        List<Task> result = new ArrayList<>();
        Task task = mService.tasks().get(gtasklistid, gnoteid).setFields("id, parent, deleted").execute();

        if (task.getDeleted() != null && task.getDeleted()) return null;

        //  move the children up to the removed task's level, after the removed task
        for (int j = 0; j < childspairs.size(); j++){
            String gchildid = childspairs.get(j).first;
            Tasks.TasksOperations.Move taskmove = mService.tasks().move(gtasklistid, gchildid);
            // Leaving the parent unset puts the child at top level, matching a removed task that
            // sits at root level.
            if (task.getParent() != null) {
                taskmove.setParent(task.getParent());
            }
            if (j == 0) {
                taskmove.setPrevious(task.getId());
            } else {
                // Chaining on the previous child keeps the children in the order of the input
                // list.
                taskmove.setPrevious(childspairs.get(j - 1).first);
            }
            result.add(taskmove.setFields("etag").execute());
        }

        // Runs after the moves, while the removed task still exists as the anchor for the first
        // child's move.
        mService.tasks().delete(gtasklistid, gnoteid).execute();

        return result;
    }

    /**
     * Plain delete, with no handling of children and no check for the deleted flag.
     */
    void removeTask(String gtasklistid, String gnoteid) throws Exception{
        mService.tasks().delete(gtasklistid, gnoteid).execute();
    }

    /**
     * Inserts a blank task with empty title and notes and no due date. A null parent or previous
     * id leaves that argument out of the insert. Returns only the id and etag.
     */
    Task addTask(String gtasklistid, String id, String previousId) throws Exception{
        Task gtask = new Task();
        gtask.setTitle("");
        gtask.setNotes("");
        gtask.setDue(null);
        Tasks.TasksOperations.Insert insert = mService.tasks().insert(gtasklistid, gtask);
        if (id != null) insert.setParent(id);
        if (previousId != null) insert.setPrevious(previousId);
        return insert.setFields("id, etag").execute();
    }

    /**
     * Reads the full task and overwrites only the field groups whose flags are set, then sends the
     * whole task back. The title flag also copies the notes text. Unlike the other overloads, this
     * one does not look at the deleted flag.
     */
    Task setTask(String gtasklistid, String gnoteid, Note note, boolean title, boolean completed_status, boolean due) throws Exception{
        Task gtask = mService.tasks().get(gtasklistid, gnoteid).execute();
        if (title){
            gtask.setTitle(note.getTitleMultiLine());
            gtask.setNotes(note.getNotesMultiLine());
        }
        if (due){
            int[] duedate = note.getDueDate();
            // A null array clears the due date. Otherwise the date is converted by
            // DateTimeUtility.getDateUTCAdjusted and wrapped as an API DateTime.
            if (duedate == null) {
                gtask.setDue(null);
            } else {
                gtask.setDue(new DateTime(DateTimeUtility.getDateUTCAdjusted(duedate)));
            }
        }
        if (completed_status) {
          if (note.getMarked()) {
            gtask.setStatus("completed");
          } else {
            gtask.setStatus("needsAction");
            gtask.setCompleted(null);   // remove RFC 3339 completion date
          }
        }
        // Updates by the id read from the fetched task and returns only the new etag.
        return mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute();
    }

    /**
     * Replaces the title and notes in one read, modify and write. Returns null and sends no update
     * if the task is flagged deleted.
     */
    Task setTask(String gtasklistid, String gnoteid, String title, String notes) throws Exception{
        Task gtask = mService.tasks().get(gtasklistid, gnoteid).execute();

        if (gtask.getDeleted() != null && gtask.getDeleted()) return null;

        gtask.setTitle(title);
        gtask.setNotes(notes);
        return mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute();
    }

    /**
     * Sets the due date, or clears it when given a null array, in one read, modify and write.
     * Returns null for a deleted task.
     */
    Task setTask(String gtasklistid, String gnoteid, int[] duedate) throws Exception{
        Task gtask = mService.tasks().get(gtasklistid, gnoteid).execute();

        if (gtask.getDeleted() != null && gtask.getDeleted()) return null;

        if (duedate == null) {
            gtask.setDue(null);
        } else {
            gtask.setDue(new DateTime(DateTimeUtility.getDateUTCAdjusted(duedate)));
        }
        return mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute();
    }

    /**
     * Makes one get and one update per listed task and returns the etag-only results in input
     * order. Returns null at the first task flagged deleted, but the updates sent before that
     * point stay on the server.
     */
    List<Task> setTasksStatus(String gtasklistid, List<Pair<String, Long>> childrenpairs, boolean markcompleted) throws Exception{
        List<Task> result = new ArrayList<>();
        Task gtask;
        for (int j = 0; j < childrenpairs.size(); j++) {
            gtask = mService.tasks().get(gtasklistid, childrenpairs.get(j).first).execute();

            if (gtask.getDeleted() != null && gtask.getDeleted()) return null;

            if (markcompleted) {
                gtask.setStatus("completed");
            } else {
                gtask.setStatus("needsAction");
                gtask.setCompleted(null);   // remove RFC 3339 completion date
            }
            result.add(mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute());
        }
        return result;
    }

    /**
     * Runs up to four passes in this order. The marked children get the requested status. When
     * unmarking, the unmarked children are also set to needsAction. Each filterchildrenpairs task
     * gets a due date from filterchildsduemap, and each filterchildrenstatuspairs task is set to
     * needsAction. A null filter list skips its pass. Results follow the same order. Null is
     * returned at the first deleted task, after earlier updates have already been sent.
     */
    List<Task> setTaskStatus(String gtasklistid, List<Pair<String, Long>> childrenmarkedpairs, List<Pair<String, Long>> childrenunmarkedpairs, boolean markcompleted, List<Pair<String, Long>> filterchildrenpairs, HashMap<Long,Object[]> filterchildsduemap, List<Pair<String, Long>> filterchildrenstatuspairs) throws Exception{
        List<Task> result = new ArrayList<>();
        Task gtask;
        for (int j = 0; j < childrenmarkedpairs.size(); j++) {
            gtask = mService.tasks().get(gtasklistid, childrenmarkedpairs.get(j).first).execute();

            if (gtask.getDeleted() != null && gtask.getDeleted()) return null;

            if (markcompleted) {
                gtask.setStatus("completed");
            } else {
                gtask.setStatus("needsAction");
                gtask.setCompleted(null);   // remove RFC 3339 completion date
            }
            result.add(mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute());
        }
        // The unmarked children are reset only when unmarking; when marking completed they are
        // left untouched.
        if (!markcompleted) {
            for (int j = 0; j < childrenunmarkedpairs.size(); j++) {
                gtask = mService.tasks().get(gtasklistid, childrenunmarkedpairs.get(j).first).execute();

                if (gtask.getDeleted() != null && gtask.getDeleted()) return null;

                gtask.setStatus("needsAction");
                gtask.setCompleted(null);   // remove RFC 3339 completion date
                result.add(mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute());
            }
        }
        if (filterchildrenpairs != null) {
            int[] date;
            for (int j = 0; j < filterchildrenpairs.size(); j++) {
                gtask = mService.tasks().get(gtasklistid, filterchildrenpairs.get(j).first).execute();

                if (gtask.getDeleted() != null && gtask.getDeleted()) return null;

                // The map is keyed by the pair's local id (the second value) and slot 0 must hold
                // an int array. A missing entry throws NullPointerException and a value of another
                // type throws ClassCastException.
                date = (int[])filterchildsduemap.get(filterchildrenpairs.get(j).second)[0];
                gtask.setDue(new DateTime(DateTimeUtility.getDateUTCAdjusted(date)));
                result.add(mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute());
            }
        }
        if (filterchildrenstatuspairs != null) {
            for (int j = 0; j < filterchildrenstatuspairs.size(); j++) {
                gtask = mService.tasks().get(gtasklistid, filterchildrenstatuspairs.get(j).first).execute();

                if (gtask.getDeleted() != null && gtask.getDeleted()) return null;

                gtask.setStatus("needsAction");
                gtask.setCompleted(null);   // remove RFC 3339 completion date
                result.add(mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute());
            }
        }
        return result;
    }

    /**
     * Moves the task first. When it is not marked completed, each given child is then reset to
     * needsAction. The result starts with the move and has one update per child after it. Returns
     * null at a deleted child, after the move has already been applied.
     */
    List<Task> moveTask(String gtasklistid, String gnoteid, String parent, String previous, List<Pair<String, Long>> childrenpairs, boolean markedcompleted) throws Exception{
        List<Task> result = new ArrayList<>();

        //  move the task
        result.add(moveTask(gtasklistid, gnoteid, parent, previous));

        //  reset the status of the children
        if (!markedcompleted) {
            Task gtask;
            for (int j = 0; j < childrenpairs.size(); j++) {
                gtask = mService.tasks().get(gtasklistid, childrenpairs.get(j).first).execute();

                if (gtask.getDeleted() != null && gtask.getDeleted()) return null;

                gtask.setStatus("needsAction");
                gtask.setCompleted(null);   // remove RFC 3339 completion date
                result.add(mService.tasks().update(gtasklistid, gtask.getId(), gtask).setFields("etag").execute());
            }
        }

        return result;
    }

    /**
     * Moves one task and returns only its new etag. A null previous id also leaves that argument
     * unset.
     */
    Task moveTask(String gtasklistid, String gnoteid, String parent, String previous) throws IOException {
        Tasks.TasksOperations.Move moveoperation = mService.tasks().move(gtasklistid, gnoteid);
        //  explicitly omit the parameter to place on top level
        if (parent != null) moveoperation.setParent(parent);
        if (previous != null) moveoperation.setPrevious(previous);
        return moveoperation.setFields("etag").execute();
    }

    /**
     * Processes groups by index i. In each group the first local id becomes the parent and the
     * remaining ids are moved under it in order, each placed after the one moved before it. The
     * first move is anchored on the task that previousidmap gives for previousids[i], or is
     * unanchored when that is -1. For example, group [P, A, B] with previous -1 moves A under P
     * with no previous, then B under P after A. An unmarked group also resets the parent to
     * needsAction.
     */
    List<List<Task>> indentInTasks(String gtasklistid, List<HashMap<Long, String>> gidmaps, List<List<Long>> setstochildren, HashMap<Long, String> previousidmap, List<Long> previousids, List<Boolean> markedcompleted) throws Exception{
        List<List<Task>> result = new ArrayList<>();

        for (int i = 0; i < setstochildren.size(); i++){

            //  need atleast two tasks to perform this operation
            if (setstochildren.get(i).size() <= 1){
                // Groups with zero or one id still get a null entry, so result indexes stay
                // aligned with the groups.
                result.add(null);
            } else {
                List<Task> completedparents = new ArrayList<>();
                HashMap<Long, String> gidmap = gidmaps.get(i);
                String gtaskid = gidmap.get(setstochildren.get(i).get(0));
                String previousid = null;
                long prid = previousids.get(i);
                if (prid != -1) previousid = previousidmap.get(prid);

                Tasks.TasksOperations.Move taskmove;
                for (int j = 1; j < setstochildren.get(i).size(); j++) {
                    String newpreviousid = gidmap.get(setstochildren.get(i).get(j));
                    taskmove = mService.tasks().move(gtasklistid, newpreviousid);
                    taskmove.setParent(gtaskid);
                    if (previousid != null) taskmove.setPrevious(previousid);
                    completedparents.add(taskmove.setFields("etag").execute());
                    // Each moved child becomes the anchor for the next one, which keeps the
                    // group's order.
                    previousid = newpreviousid;
                }

                if (!markedcompleted.get(i)) {
                    Task parent = mService.tasks().get(gtasklistid, gtaskid).execute();

                    // Returns null for the whole call and drops the group results gathered so far,
                    // though those moves have already been applied.
                    if (parent.getDeleted() != null && parent.getDeleted()) return null;

                    parent.setStatus("needsAction");
                    parent.setCompleted(null);   // remove RFC 3339 completion date
                    completedparents.add(mService.tasks().update(gtasklistid, parent.getId(), parent).setFields("etag").execute());
                }

                result.add(completedparents);
            }
        }
        return result;
    }

    /**
     * For each task i, moves it under the parent that gidparentmap gives for setofparents[i], or
     * to top level when that is -1. It is placed after the task mapped from
     * previouslyofparentsids[i]. If it is not marked completed, it is then reset to needsAction.
     * Next, setsofchildren[i], resolved through gidmaps[i], are moved under it: the first after
     * the task mapped from nextids[i], left unset when that is -1, and each later one after the
     * one before. The result for each task is the moved task, then one entry per child.
     */
    List<List<Task>> indentOutTasks(String gtasklistid, HashMap<Long, String> gidmap, List<Long> setoftasks, HashMap<Long, String> gidparentmap, List<Long> setofparents, HashMap<Long, String> gidparentmapprevious, List<Long> previouslyofparentsids, List<HashMap<Long, String>> gidmaps, List<List<Long>> setsofchildren, HashMap<Long, String> gidmapnext, List<Long> nextids, List<Boolean> markedcompleted) throws Exception{
        List<List<Task>> result = new ArrayList<>();

        for (int i = 0; i < setoftasks.size(); i++){
            List<Task> completedparents = new ArrayList<>();

            String gtaskid;
            long taskid = setoftasks.get(i);

            long parentid = setofparents.get(i);
            long previousid = previouslyofparentsids.get(i);

            gtaskid = gidmap.get(taskid);
            String gparentid = null;
            if (parentid != -1) {
                gparentid = gidparentmap.get(parentid);
            }
            // This lookup has no -1 guard, so whatever the map returns, null included, goes to
            // setPrevious.
            String gpreviousid = gidparentmapprevious.get(previousid);
            Tasks.TasksOperations.Move taskmove = mService.tasks().move(gtasklistid, gtaskid);

            if (gparentid != null) taskmove.setParent(gparentid);
            taskmove.setPrevious(gpreviousid);

            // No field mask is set, so the move returns the full task, which can then be sent back
            // whole as the update body.
            Task parent = taskmove.execute();
            if (!markedcompleted.get(i)) {
                //  need to update status
                parent.setStatus("needsAction");
                parent.setCompleted(null);   // remove RFC 3339 completion date
                parent = mService.tasks().update(gtasklistid, parent.getId(), parent).setFields("etag").execute();
            }
            completedparents.add(parent);

            //  add its children (if any)
            List<Long> setofchildren = setsofchildren.get(i);
            if (setofchildren.size() > 0) {
                long firstnexttask = nextids.get(i);
                String next = null;
                if (firstnexttask != -1) next = gidmapnext.get(firstnexttask);
                HashMap<Long, String> gidmap2 = gidmaps.get(i);
                // Each child is placed under the moved task, and next then follows the child just
                // moved so the original order is kept.
                for (long child : setofchildren) {
                    String snewchildpreviousid = gidmap2.get(child);
                    Tasks.TasksOperations.Move childmove = mService.tasks().move(gtasklistid, snewchildpreviousid);
                    childmove.setParent(gtaskid);
                    if (next != null) childmove.setPrevious(next);
                    completedparents.add(childmove.setFields("etag").execute());
                    next = snewchildpreviousid;
                }
            }

            result.add(completedparents);
        }

        return result;
    }

    //  replace existing task
    List<Task> setAndMoveTask(String gtasklistid, String gidparent, HashMap<Long, String> setofgids, DataProvider.NoteInternal notestart, String title, String notes) throws Exception {
        // Copies the note's subtree to top level of gtasklistid, with the new title and notes on
        // the root only, and deletes the source tasks. Returns the inserted tasks in pre-order, or
        // null if any task in the subtree is flagged deleted.
        List<Task> result = new ArrayList<>();
        String id = duplicateTaskAndChildren(gtasklistid, gidparent, setofgids, notestart, title, notes, null, null, result);

        if (id == null) return null;

        return result;
    }

    //  copies the task and its children from the list gidparent into gtasklistid, then deletes the originals
    private String duplicateTaskAndChildren(String gtasklistid, String gidparent, HashMap<Long, String> setofgids, DataProvider.NoteInternal notestart, String setprelacetext, String notes, String parent, String previous, List<Task> result) throws Exception{
        // setofgids maps local note ids to remote task ids in the source list. Only the fields
        // copied below, plus the deleted flag, are fetched.
        String gidstart = setofgids.get(notestart.id);
        Task tasknotemarked = mService.tasks().get(gidparent, gidstart).setFields("id, status, due, title, notes, deleted").execute();

        if (tasknotemarked.getDeleted() != null && tasknotemarked.getDeleted()) return null;

        // A new Task is built so the copy gets a fresh id, and only title, notes, due date and
        // status are carried over. A null replacement keeps the source title or notes. The
        // recursive calls always pass null, so only the root takes the new text.
        Task task = new Task();
        task.setTitle(setprelacetext == null ? tasknotemarked.getTitle() : setprelacetext);
        task.setNotes(notes == null ? tasknotemarked.getNotes() : notes);
        task.setDue(tasknotemarked.getDue());
        task.setStatus(tasknotemarked.getStatus());

        Tasks.TasksOperations.Insert insert = mService.tasks().insert(gtasklistid, task);
        if (parent != null) insert.setParent(parent);
        if (previous != null) insert.setPrevious(previous);
        task = insert.setFields("id, etag").execute();

        // A parent is added before its children, so result ends up in pre-order.
        result.add(task);

        String newpreviousid = null;
        // Each child copy is inserted under the new parent after the previous child's copy. A
        // recursive call returns the new id, or null when it met a deleted task, and a null aborts
        // the rest of the copy.
        for (DataProvider.NoteInternal child : notestart.children) {
            newpreviousid = duplicateTaskAndChildren(gtasklistid, gidparent, setofgids, child, null, null, task.getId(), newpreviousid, result);
            if (newpreviousid == null) return null;
        }
        // Each source task is deleted only after its own subtree has been copied, so children are
        // removed before their parent.
        mService.tasks().delete(gidparent, gidstart).execute();
        return task.getId();
    }

    //  replace existing set of tasks
    List<List<Task>> moveTasks(String gtasklistid, String gidparent, HashMap<Long, String> setofgids, List<DataProvider.NoteInternal> notestart) throws Exception {
        // Copies each root with its subtree and original text, giving one result list per root.
        // Returns null for the whole call if any subtree meets a deleted task, after the earlier
        // roots have already been moved.
        List<List<Task>> result = new ArrayList<>();
        for (DataProvider.NoteInternal nextstart : notestart) {
            List<Task> result2 = new ArrayList<>();
            String id = duplicateTaskAndChildren(gtasklistid, gidparent, setofgids, nextstart, null, null, null, null, result2);
            if (id == null) return null;
            result.add(result2);
        }
        return result;
    }

    /**
     * Collects every page of tasks into one Tasks object, including hidden tasks through
     * showHidden. Each item carries its parent and position so the tree can be rebuilt. Pages with
     * no items are skipped, so an empty list still gives a non-null, empty item list.
     */
    com.google.api.services.tasks.model.Tasks getTasks(String gtasklistid) throws Exception{
        com.google.api.services.tasks.model.Tasks fulltasks = new com.google.api.services.tasks.model.Tasks();
        fulltasks.setItems(new ArrayList<Task>());
        String pageToken = null;
        do {
            Tasks.TasksOperations.List request = mService.tasks().list(gtasklistid);
            if (pageToken != null) {
                request.setPageToken(pageToken);
            }

            com.google.api.services.tasks.model.Tasks tasks = request.set("showHidden", true).setFields("nextPageToken, items(id, etag, status, due, title, notes, parent, position)").execute();
            pageToken = tasks.getNextPageToken();

            if (tasks.getItems() != null) {
                fulltasks.getItems().addAll(tasks.getItems());
            }

        } while (pageToken != null && !pageToken.isEmpty());

        return fulltasks;
    }

    /**
     * Inserts the note and all its descendants at top level of the list and returns the inserted
     * tasks in pre-order, each holding only its id and etag.
     */
    List<Task> addTaskAndChildren(String gtasklistid, Note notestart) throws Exception{
        List<Task> result = new ArrayList<>();
        addTaskAndChildren(gtasklistid, notestart, null, null, result);
        return result;
    }

    private String addTaskAndChildren(String gtasklistid, Note notestart, String parent, String previous, List<Task> result) throws Exception{
        Task task = addTask(gtasklistid, notestart, parent, previous);
        result.add(task);

        String newpreviousid = null;
        for (Note child : notestart.getChildren()) {
            // Each child goes under the new task, after the copy of the previous child; the first
            // child has no previous id.
            newpreviousid = addTaskAndChildren(gtasklistid, child, task.getId(), newpreviousid, result);
        }
        return task.getId();
    }

    /**
     * Builds a task from the note's title, notes, due date and marked flag and inserts it. The
     * parent id and previous id are each optional, and null leaves that argument out.
     */
    Task addTask(String gtasklistid, Note note, String id, String previousId) throws IOException {
        Task gtask = new Task();
        gtask.setTitle(note.getTitleMultiLine());
        gtask.setNotes(note.getNotesMultiLine());
        int[] duedate = note.getDueDate();
        if (duedate == null) {
            gtask.setDue(null);
        } else {
            gtask.setDue(new DateTime(DateTimeUtility.getDateUTCAdjusted(duedate)));
        }

        if (note.getMarked()) {
            gtask.setStatus("completed");
        } else {
            gtask.setStatus("needsAction");
            gtask.setCompleted(null);   // remove RFC 3339 completion date
        }

        Tasks.TasksOperations.Insert insert = mService.tasks().insert(gtasklistid, gtask);
        if (id != null) insert.setParent(id);
        if (previousId != null) insert.setPrevious(previousId);
        return insert.setFields("id, etag").execute();
    }
}
