/*
 * Empty base type extended by UnlockAttachmentTaskInfo; it declares no fields.
 */
package com.elreto.klduanju.task.model;

public class ExtraTaskInfo {
}
