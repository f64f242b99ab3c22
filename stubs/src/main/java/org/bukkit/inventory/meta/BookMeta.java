/* Stand-in for Paper's BookMeta: a written book's title and pages. */
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public class BookMeta extends ItemMeta {

    private String title;
    private List<Component> pages = List.of();

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<Component> pages() {
        return pages;
    }

    /** Sets the pages and gives this meta back. */
    public BookMeta pages(List<Component> pages) {
        this.pages = List.copyOf(pages);
        return this;
    }

    @Override
    public BookMeta clone() {
        return (BookMeta) super.clone();
    }
}
