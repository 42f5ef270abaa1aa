package com.vc.hwlib.audio;

import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A queue of device tasks run one at a time on a looper. The head task begins running on a later
 * turn of the looper. A task added with a start delay of 0 or more stands for an operation its
 * caller has already begun, and runs after that delay; one added with a negative delay is begun by
 * onTaskStart once it heads the queue. A running task that is not popped within its timeout is
 * dropped and handed to onTaskTimeout.
 */
public abstract class AudioTasksList {
	private final Handler mHandler;
	private final LinkedList<Entry> mTasks = new LinkedList<>();

	private static class Entry {
		final AudioDevTask task;
		final long delay;
		final long timeout;

		Entry(AudioDevTask task, long delay, long timeout) {
			this.task = task;
			this.delay = delay;
			this.timeout = timeout;
		}
	}

	private final Runnable mRunHead = new Runnable() {
		@Override
		public void run() {
			final Entry head = mTasks.peek();
			if (head == null || !head.task.isIdle())
				return;
			head.task.run();
			if (head.timeout >= 0)
				mHandler.postDelayed(mTimeout, head.timeout);
			if (head.delay < 0)
				onTaskStart(head.task);
		}
	};

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			final AudioDevTask task = mTasks.peek().task;
			popTask();
			onTaskTimeout(task);
		}
	};

	public AudioTasksList(Looper looper) {
		mHandler = new Handler(looper);
	}

	protected abstract void onTaskStart(AudioDevTask task);

	protected abstract void onTaskTimeout(AudioDevTask task);

	/**
	 * timeout is counted from the task's start; a negative one never ends it.
	 */
	public void addTask(AudioDevTask task, long delay, long timeout) {
		mTasks.add(new Entry(task, delay, timeout));
		if (mTasks.size() == 1)
			scheduleHead();
	}

	private void scheduleHead() {
		mHandler.removeCallbacks(mRunHead);
		mHandler.removeCallbacks(mTimeout);
		final Entry head = mTasks.peek();
		if (head != null)
			mHandler.postDelayed(mRunHead, Math.max(head.delay, 0));
	}

	public AudioDevTask getTask() {
		final Entry head = mTasks.peek();
		return head != null ? head.task : null;
	}

	public boolean hasTask() {
		return !mTasks.isEmpty();
	}

	/**
	 * Whether the head task is running.
	 */
	public boolean checkHeadTask() {
		final AudioDevTask task = getTask();
		return task != null && !task.isIdle();
	}

	/**
	 * Drops the head task; the next one is scheduled.
	 */
	public void popTask() {
		if (mTasks.poll() != null)
			scheduleHead();
	}

	/**
	 * Drops the head task only when it has this action.
	 */
	public void popTask(AudioDevTask.Action action) {
		final AudioDevTask task = getTask();
		if (task != null && task.getAction() == action)
			popTask();
	}

	/**
	 * Drops every task with this action and direction.
	 */
	public void removeTasks(AudioDevTask.Action action, int direction) {
		final Entry head = mTasks.peek();
		for (Iterator<Entry> it = mTasks.iterator(); it.hasNext(); ) {
			final AudioDevTask task = it.next().task;
			if (task.getAction() == action && task.isDirection(direction))
				it.remove();
		}
		if (mTasks.peek() != head)
			scheduleHead();
	}

	public void clearTaskList() {
		mTasks.clear();
		scheduleHead();
	}
}
