/*
 * Declares an empty type with no fields or methods.
 */
package com.elreto.klduanju.forum.model;

public class ForumThread {
}
