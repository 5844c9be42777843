package model;

/** The icon of a catalogue item (service_items, spare_items, user_items) by its id. */
public class ItemIcon {
    public long id;
    public String icon;
}
