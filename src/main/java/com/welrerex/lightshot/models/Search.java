/*
 * Lombok data holder for a text query with a date range.
 */
package com.welrerex.lightshot.models;

import java.util.Date;

import lombok.Data;

@Data
public class Search {
    private String text;
    private Date start;
    private Date end;
}
