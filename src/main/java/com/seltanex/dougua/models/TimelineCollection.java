/*
 * Holds a list of timelines together with their maximum timestamp.
 */
package com.seltanex.dougua.models;

import java.util.List;

public class TimelineCollection {

    public List<Timeline> timelines;
    public long ts; //max timestamp

}
