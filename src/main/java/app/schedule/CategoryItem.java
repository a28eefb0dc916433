/*
 * Plain holder for one entry of the server's categories array; MainActivity keys hiding and
 * spinner filtering on its number.
 */
package app.schedule;

/**
 * One channel category. An empty number marks the "all" row.
 */
public class CategoryItem {
    public String number;
    public String name;
    public String description;
    public String logoUrl;

    public CategoryItem(String number, String name, String description, String logoUrl) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.logoUrl = logoUrl;
    }
}
