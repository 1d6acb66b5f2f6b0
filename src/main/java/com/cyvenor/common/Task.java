package com.cyvenor.common;

/**
 * A piece of work that a TaskThread runs.
 */
public abstract class Task {
    public abstract void execute();
}
