package com.ibm.fiesta.commons;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Collects what is logged to a logger, for the tests.
 */
public class Records extends Handler {

	public final List<LogRecord>	list	= new CopyOnWriteArrayList<LogRecord>();

	public static Records on(Logger logger) {
		Records records = new Records();
		logger.addHandler(records);
		return records;
	}

	public long count(Level level) {
		return list.stream().filter(r -> r.getLevel().equals(level)).count();
	}

	/**
	 * Each record's message as formatted for a log, with its parameters, one a line.
	 */
	public String text() {
		StringBuilder sb = new StringBuilder();
		for (LogRecord r : list) {
			sb.append(new SimpleFormatter().formatMessage(r)).append('\n');
		}
		return sb.toString();
	}

	@Override
	public void publish(LogRecord record) {
		list.add(record);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
