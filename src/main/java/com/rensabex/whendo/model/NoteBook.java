/*
 * Holds a notebook's title, id, default category id and an ordered list of categories, and keeps
 * each category it receives pointed back at this notebook through setNoteBook. The position-based
 * methods check only the upper bound: past the end they do nothing or return null. isReminderSet
 * returns true as soon as any category has a reminder set.
 */
package com.rensabex.whendo.model;

import java.util.ArrayList;
import java.util.List;

public class NoteBook {
    private List<Category> mCategories;
    private String mTitle;
    private long mId, mDefaultCatId;

    public NoteBook(List<Category> categories, String title, long defaultCatId) {
        // The given list itself is kept, not a copy, so the caller and this notebook see each
        // other's changes; a null list is replaced by an empty one.
        this.mCategories = categories;
        if (this.mCategories == null) {
            this.mCategories = new ArrayList<>();
        }
        for (Category category: this.mCategories) {
            category.setNoteBook(this);
        }
        this.mTitle = title;
        // A new notebook has id 0 until setId assigns one.
        this.mId = 0;
        this.mDefaultCatId = defaultCatId;
    }

    public long getId() {
        return this.mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public long getDefaultCatId() {
        return this.mDefaultCatId;
    }

    public void setDefaultCatId(long defaultCatId) {
        this.mDefaultCatId = defaultCatId;
    }

    public void addCategory(Category category) {
        // Inserts at the front, so the new category becomes position 0 and the others shift down
        // by one.
        this.addCategory(category, 0);
    }

    public void addCategory(Category category, int position) {
        // A position equal to the size appends, and a larger one adds nothing; with 3 categories,
        // position 3 appends and position 4 is ignored.
        if (position > this.mCategories.size()) {
            return;
        }
        this.mCategories.add(position, category);
        category.setNoteBook(this);
    }

    public Category removeCategory(int position) {
        if (this.mCategories.size() > position) {
            return this.mCategories.remove(position);
        }
        return null;
    }

    public boolean removeCategory(Category category) {
        return this.mCategories.remove(category);
    }

    public int getCategoryPosition(Category category) {
        return this.mCategories.indexOf(category);
    }

    public Category getCategory(int position) {
        if (this.mCategories.size() > position && position > -1) {
            return this.mCategories.get(position);
        }
        return null;
    }

    public void setCategory(int position, Category category) {
        if (this.mCategories.size() > position) {
            this.mCategories.set(position, category);
            category.setNoteBook(this);
        }
    }

    public int getCount() {
        return this.mCategories.size();
    }

    /**
     * Returns the live list, so categories added through it are not given this notebook by
     * setNoteBook.
     */
    public List<Category> getCategories() {
        return this.mCategories;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public boolean isReminderSet() {
        for (Category category: this.mCategories) {
            if (category.isReminderSet()) {
                return true;
            }
        }
        return false;
    }
}
