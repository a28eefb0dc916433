/*
 * Holds a list of programme items; the list is stored by reference.
 */
package app.schedule;

import java.util.List;

public class ProgramList {
    public List<ProgramItem> programs;

    public ProgramList(List<ProgramItem> programs) {
        this.programs = programs;
    }
}
