/*
 * Keeps an ordered list of pending operations. Each operation pairs a type and its argument list
 * with the database helper and Google Tasks helper it is to run against. Every method that touches
 * the list is synchronized on this object. Callers append, insert at a position, read by index,
 * and remove by index or by object. Out-of-range indexes are ignored or answered with null instead
 * of throwing.
 */
package com.rensabex.whendo.data;

import java.util.ArrayList;
import java.util.List;

//
//  Operation Queue
//

public class Reconcile {

    /**
     * Kinds of recorded change, grouped by note, category and notebook. NONE is the type given by
     * the no-argument Operation constructor.
     */
    public enum OpType {
        NONE,
        NOTE_ADD,
        NOTE_INSERT,
        NOTE_INSERT_SUB,
        NOTE_REMOVE,
        NOTE_REMOVE_MARKED,
        NOTE_UNCHECK_MARKED,
        NOTE_SET,
        NOTE_SET_REMINDER,
        NOTE_SET_URGENT,
        NOTE_SET_MARKED,
        NOTE_SET_EXPANDED,
        NOTE_SET_EXPANDED_ALL,
        NOTE_SET_SNOOZE,
        NOTE_SET_TIMESTAMP,
        NOTE_MOVE_TO_SET,
        NOTE_MOVE_TO,
        NOTE_MOVE_WITHIN,
        NOTE_INDENT_IN,
        NOTE_INDENT_OUT,

        CATEGORY_ADD,
        CATEGORY_SET,
        CATEGORY_SET_SORTBY,
        CATEGORY_SET_EXPANDED,
        CATEGORY_REMOVE,
        CATEGORY_MOVE_TO_SET,
        CATEGORY_MOVE_TO,
        CATEGORY_MOVE_WITHIN,

        NOTEBOOK_ADD,
        NOTEBOOK_REMOVE,
        NOTEBOOK_SET,
        NOTEBOOK_SET_DEFAULTID,
    };

    /**
     * After construction it is accessed only inside synchronized methods, so every access holds
     * this object's lock.
     */
    private List<Operation> mOperations;

    Reconcile(){
        mOperations = new ArrayList<>();
    }

    /**
     * A non-static inner class, so each instance is tied to a Reconcile. Its setters take no lock,
     * so an operation already in the list can be changed in place outside the list's lock.
     */
    class Operation{
        private OpType mType;
        private List<Object> mArguments;
        private DbOpenHelper mDbHelper;
        private GTaskAPIHelper mGTaskAPIHelper;

        public Operation(){
            mType = OpType.NONE;
            mArguments = new ArrayList<>();
            mDbHelper = null;
            mGTaskAPIHelper = null;
        }

        Operation(OpType type, List<Object> arguments, DbOpenHelper dbhelper, GTaskAPIHelper gapihelper){
            mType = type;
            mArguments = arguments;
            mDbHelper = dbhelper;
            mGTaskAPIHelper = gapihelper;
        }

        OpType getType() {
            return mType;
        }

        void setType(OpType type) {
            mType = type;
        }

        List<Object> getArguments() {
            return mArguments;
        }

        void setArguments(List<Object> arguments) {
            mArguments = arguments;
        }

        DbOpenHelper getDbHelper() {
            return mDbHelper;
        }

        void setDbHelper(DbOpenHelper dbHelper) {
            mDbHelper = dbHelper;
        }

        GTaskAPIHelper getGTaskAPIHelper() {
            return mGTaskAPIHelper;
        }

        void setGTaskAPIHelper(GTaskAPIHelper GTaskAPIHelper) {
            mGTaskAPIHelper = GTaskAPIHelper;
        }
    }

    synchronized void addOperation(OpType type, List<Object> arguments, DbOpenHelper dbhelper, GTaskAPIHelper gapihelper){
        mOperations.add(new Operation(type, arguments, dbhelper, gapihelper));
    }

    synchronized void insertOperation(int index, Operation operation){
        // An index equal to the size appends; any other out-of-range index drops the operation
        // without notice.
        if (index > -1 && index <= mOperations.size()) {
            mOperations.add(index, operation);
        }
    }

    synchronized boolean removeOperation(Operation operation){
        // Removes the first matching element. Operation does not override equals, so matching is
        // by identity.
        return mOperations.remove(operation);
    }

    synchronized Operation removeOperation(int index){
        // Returns null rather than throwing when the index is out of range.
        if (index > -1 && index < mOperations.size()) {
            return mOperations.remove(index);
        } else {
            return null;
        }
    }

    synchronized void removeAllOperations(){
        mOperations.clear();
    }

    synchronized int getOperationsCount(){
        return mOperations.size();
    }

    synchronized Operation getOperation(int index){
        // Returns the stored Operation itself, so changes made through its setters affect the list
        // entry.
        if (index > -1 && index < mOperations.size()) {
            return mOperations.get(index);
        } else {
            return null;
        }
    }
}
