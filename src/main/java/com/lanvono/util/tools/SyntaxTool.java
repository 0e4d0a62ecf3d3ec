package com.lanvono.util.tools;

import com.lanvono.util.Message;
import com.lanvono.util.ObjectField;
import com.lanvono.util.Tool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang.WordUtils;

/**
 * Naming convention methods
 */
public final class SyntaxTool {

	private SyntaxTool() {}	
	
	/** values of enum for case type */
	public static final int PASCAL = 0, CAMEL = 1, SNAKE = 2, UPPER = 3;

	/**
	 * Each entry holds a full-match validator, a split regex and a per-word formatter. The first
	 * word is flagged so it can be formatted differently.
	 */
	private static CaseConvention[] conventions = {
		// AaBbCc
		new CaseConvention(
			"^(?:[A-Z][a-z]+)+$", 
			"(?<!^)(?=[A-Z])", 
			(isFirst, word) -> WordUtils.capitalizeFully(word)
			),
		// aaBbCc
		new CaseConvention(
			"^(?:[a-z]+)(?:[A-Z][a-z]+)+$", 
			"(?=[A-Z])", 
			(isFirst, word) -> isFirst ? word.toLowerCase() : WordUtils.capitalizeFully(word)
			),
		// aa_bb_cc_dd
		new CaseConvention(
			"^(?:[a-z]+)(?:_[a-z]+)*$", 
			"_", 
			(isFirst, word) -> isFirst ? word.toLowerCase() : "_" + word.toLowerCase()
			),
		// AA_BB_CC_DD
		new CaseConvention(
			"^(?:[A-Z]+)(?:_[A-Z]+)*$", 
			"_", 
			(isFirst, word) -> isFirst ? word.toUpperCase() : "_" + word.toUpperCase()
			)
	};


	/**
	 * Check if string is validated by the given case type
	 *
	 * @param caseType type of case
	 * @param str string to test
	 * @return boolean is valid string by given case type
	 */
	public static boolean validate(int caseType, String str) {
		return caseTypeExists(caseType) ? conventions[caseType].validate(str) : false;
	}

	/**
	 * Prefixate string naming convention with given case type
	 *
	 * @param caseType type of case
	 * @param word string to prefixate
	 * @param prefix prefix to add
	 * @return prefixated word (null if prefixation fail)
	 */
	public static String prefixate(int caseType, String word, String prefix) {
		return caseTypeExists(caseType) ? conventions[caseType].prefixate(word, prefix) : null;
	}

	/**
	 * Check if given case type exists
	 * @param caseType type of case
	 * @return boolean case type exists
	 */
	private static boolean caseTypeExists(int caseType) {
		return caseType >= 0 && caseType < conventions.length;
	}

	/**
	 * Get the error code for the given case type
	 * @param caseType type of case
	 * @return error code
	 */
	private static String getCaseError(int caseType) {
		switch(caseType) {
			case PASCAL:
			return "ERR_SYN_PASCAL_CASE";
			case CAMEL:
			return "ERR_SYN_CAMEL_CASE";
			case SNAKE:
			return "ERR_SYN_SNAKE_CASE";
			case UPPER:
			return "ERR_SYN_UPPER_CASE";
		}
		return "ERR_SYN_CASE";
	}

	/**
	 * Validate object prefixation
	 * @param field Field that was modified
	 * @param caseType type of case
	 * @param prefix Prefix to check
	 * @return String error message native or customized with prefix correction
	 */
	public static String getValidationMessage(ObjectField field, int caseType, String prefix) {
		final String str = field.getValue();
		String prefixed = prefixate(caseType, str, prefix);
		// A null result means either an unknown case type or a value that does not fit the case,
		// including a null value.
		if(prefixed == null) return Message.formatError(getCaseError(caseType), null, field.getInput());
		// The result differs from the value only when the prefix had to be added.
		if(!str.equals(prefixed)) return Message.formatError("ERR_SYN_MISSING_PREFIX", prefixed, field.getInput());
		return null;
	}

	/**
	 * Convert case of given word
	 * @param str string to convert
	 * @param from the case to convert
	 * @param to the case to convert into
	 * @return converted object if correct
	 */
	public static String caseConvert(String str, int from, int to) {
		// Example: "myFieldName" from CAMEL to SNAKE splits into my, Field and Name, and joins as
		// "my_field_name". Invalid input or an unknown type gives null.
		return caseTypeExists(from) && caseTypeExists(to) && str != null && conventions[from].validate(str) ? conventions[to].join(conventions[from].split(str)) : null;
	}

	private static class CaseConvention {
		protected Pattern validator;
		protected String splitter;
		protected LambdaConcatPreparator preparator;

		public CaseConvention(String validatorRegex, String splitterRegex, LambdaConcatPreparator concatPreparator) {
			validator = Pattern.compile(validatorRegex);
			splitter = splitterRegex;
			preparator = concatPreparator;
		}

		/**
		 * Prepare word for concat
		 * @param isFirst whether the word is the first one
		 * @param word word to prepare
		 * @return prepared word
		 */
		private String prepareWordForConcat(boolean isFirst, String word) {
			return preparator.prepare(isFirst, word);
		}

		/**
		 * Check if string is validated by this case
		 * @param str string to test
		 * @return boolean is valid string by this case
		 */
		public boolean validate(String str) {
			return str == null ? false : getValidator().matcher(str).matches();
		}

		/**
		 * Prefixate string naming convention with this case
		 * @param str string to prefixate
		 * @param prefix prefix to add
		 * @return prefixated word (null if prefixation fail)
		 */
		public String prefixate(String str, String prefix) {
			if(!validate(str)) return null;
			if(Tool.isEmpty(prefix)) return str;

			String[] words = split(str);
			// Only the leading words are compared with the prefix words, ignoring case. So "myName" with prefix "My" is
			// returned unchanged, while "fieldName" with "app" becomes "appFieldName".
			if(isPrefixated(words, prefix)) return str;

			ArrayList<String> wordsList = new ArrayList<String>(Arrays.asList(words));
			wordsList.add(0, prefix);

			// The words array is one element short, so toArray allocates a new array of the right
			// size.
			words = wordsList.toArray(words);
			return join(words);
		}

		/**
		 * Split word by this case convention splitter
		 * @param str string to split
		 * @return string array
		 */
		public String[] split(String str) {
			return str.split(getSplitter());
		}

		/**
		 * Check if prefix is missing or doesn't match value (case insensitive)
		 * @param words splitted string as word array
		 * @param prefix Prefix to check
		 * @return boolean is valid
		 */
		private boolean isPrefixated(String[] words, String prefix) {
			final String[] prefixWords = split(prefix);
			if(prefixWords.length > words.length) return false;
			for(int i = 0 ; i < prefixWords.length; ++i)
				if(!words[i].toLowerCase().equals(prefixWords[i].toLowerCase())) return false;
			return true;
		}

		/**
		 * Concat array of string with case convention
		 * @param arr string array to concat
		 * @return String object concat 
		 */
		public String join(String[] arr) {
			final StringBuilder builder = new StringBuilder();
			for(int i = 0 ; i < arr.length; ++i)
				builder.append(prepareWordForConcat(i == 0, arr[i]));
			return builder.toString();
		}

		/** @return regular expression to validate convention */
		private Pattern getValidator() {
			return validator;
		}

		/** @return regular expression to split convention */
		private String getSplitter() {
			return splitter;
		}
	}
	
	@FunctionalInterface
	private static interface LambdaConcatPreparator {
		public String prepare(boolean isFirst, String word);
	}
	
}
