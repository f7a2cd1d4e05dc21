package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Task;

/**
 * One row of a checklist: a task (type 0), a sub-task, or an unsaved new row (type 1) or the
 * "add" row (type 2).
 */
public class TaskItemVO {
    private Task task;
    private int type;
    private String name;
    private boolean subTask;

    public TaskItemVO(Task task) {
        this.task = task;
    }

    public TaskItemVO(int type, String name) {
        this.type = type;
        this.name = name;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return task != null ? task.getName() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSubTask() {
        return subTask;
    }

    public void setSubTask(boolean subTask) {
        this.subTask = subTask;
    }

    public boolean isDone() {
        return task != null && task.isCompleted();
    }
}
