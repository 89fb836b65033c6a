/*
 * Turns formula text into a tree of Atom nodes by recursive descent, and defines the node kinds
 * the tree is built from. Each grammar level calls the next tighter one: comparison, then + - &,
 * then * /, then unary sign, then primary operands. One cursor, pos, is shared by all levels and
 * advanced by skip and eat; each level leaves it just after what it consumed, and parse checks
 * that nothing remains. The tree is evaluated later, with names and values resolved through the
 * Calculator.
 */
package com.fr.report.script.core.parser;

import com.fr.base.ColumnRow;
import com.fr.report.script.Calculator;

import java.util.ArrayList;
import java.util.List;

import antlr.ANTLRException;

/**
 * 公式的递归下降解析: 数, 字符串, 单元格 A1 与区域 A1:B3, 参数 $name,
 * + - * / &, 比较 = <> < > <= >=, 括号与函数调用 SUM(...).
 */
public class FormulaParser {

	private final String text;
	/**
	 * Cursor into text; it only moves forward, except where primary restores it after a failed
	 * range lookahead.
	 */
	private int pos;

	private FormulaParser(String text) {
		this.text = text;
	}

	/**
	 * A leading '=' is optional, so "=A1+1" and "A1+1" parse the same; null parses as empty text
	 * and then fails in primary with an end-of-formula error.
	 */
	public static ConditionalOrExpression parse(String text) throws ANTLRException {
		String s = text == null ? "" : text.trim();
		if (s.startsWith("=")) {
			s = s.substring(1);
		}
		FormulaParser p = new FormulaParser(s);
		Atom root = p.comparison();
		// Trailing whitespace is skipped first, so only real leftover input is rejected, such as
		// the second operator in "1<2<3".
		p.skip();
		if (p.pos < s.length()) {
			throw new ANTLRException("unexpected '" + s.charAt(p.pos) + "' at " + p.pos + " in " + text);
		}
		return new ConditionalOrExpression(root, s);
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	/**
	 * Skips whitespace before testing; on a miss the cursor stays after that whitespace, which is
	 * harmless because any later token would skip it anyway.
	 */
	private boolean eat(String op) {
		skip();
		if (text.startsWith(op, pos)) {
			pos += op.length();
			return true;
		}
		return false;
	}

	private Atom comparison() throws ANTLRException {
		Atom left = additive();
		// Two-character operators are tried before their one-character prefixes, so "<=" is not
		// read as "<" followed by "=". Only one comparison is taken per level.
		String[] ops = {"<>", "<=", ">=", "==", "!=", "=", "<", ">"};
		for (int i = 0; i < ops.length; i++) {
			if (eat(ops[i])) {
				return new Binary(ops[i], left, additive());
			}
		}
		return left;
	}

	/**
	 * Left-associative: "10-3-2" builds (10-3)-2 and gives 5. '&' shares the precedence of + and
	 * -.
	 */
	private Atom additive() throws ANTLRException {
		Atom left = multiplicative();
		while (true) {
			if (eat("+")) {
				left = new Binary("+", left, multiplicative());
			} else if (eat("-")) {
				left = new Binary("-", left, multiplicative());
			} else if (eat("&")) {
				left = new Binary("&", left, multiplicative());
			} else {
				return left;
			}
		}
	}

	private Atom multiplicative() throws ANTLRException {
		Atom left = unary();
		while (true) {
			if (eat("*")) {
				left = new Binary("*", left, unary());
			} else if (eat("/")) {
				left = new Binary("/", left, unary());
			} else {
				return left;
			}
		}
	}

	private Atom unary() throws ANTLRException {
		if (eat("-")) {
			// Negation is built as 0 minus the operand, so "-2*3" parses as (0-2)*3 and "--3" as
			// 0-(0-3).
			return new Binary("-", new Literal(Integer.valueOf(0)), unary());
		}
		// A leading '+' is simply dropped.
		eat("+");
		return primary();
	}

	private Atom primary() throws ANTLRException {
		skip();
		if (pos >= text.length()) {
			throw new ANTLRException("unexpected end of formula: " + text);
		}
		char c = text.charAt(pos);
		if (c == '(') {
			pos++;
			Atom a = comparison();
			if (!eat(")")) {
				throw new ANTLRException("')' expected at " + pos + " in " + text);
			}
			return a;
		}
		if (c == '"' || c == '\'') {
			// A string ends at the next quote of the same kind and has no escapes, so "it's" is a
			// valid double-quoted string.
			int end = text.indexOf(c, pos + 1);
			if (end < 0) {
				throw new ANTLRException("unclosed string in " + text);
			}
			String s = text.substring(pos + 1, end);
			pos = end + 1;
			return new Literal(s);
		}
		if (Character.isDigit(c) || c == '.') {
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
				pos++;
			}
			String n = text.substring(start, pos);
			// Digits without a dot and under ten characters become Integer, otherwise Double: "42"
			// gives Integer 42, while "3.5" and "1234567890" give Double values.
			return new Literal(n.indexOf('.') < 0 && n.length() < 10 ? (Object) Integer.valueOf(n) : (Object) Double.valueOf(n));
		}
		// At operand position, '&' directly followed by a letter introduces a cell address;
		// between operands the same character has already been taken as concatenation by additive.
		if (c == '&' && pos + 1 < text.length() && Character.isLetter(text.charAt(pos + 1))) {
			int start = ++pos;
			while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
				pos++;
			}
			ColumnRow cr = ColumnRow.valueOf(text.substring(start, pos));
			if (cr == null) {
				throw new ANTLRException("cell expected after '&' in " + text);
			}
			return new CRAddress(cr);
		}
		if (c == '$' || Character.isLetter(c)) {
			int start = pos++;
			while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
				pos++;
			}
			String name = text.substring(start, pos);
			// A '$' name keeps its '$' in the variable name passed to the calculator.
			if (c == '$') {
				return new Variable(name);
			}
			if (eat("(")) {
				List args = new ArrayList();
				if (!eat(")")) {
					do {
						args.add(comparison());
					} while (eat(","));
					if (!eat(")")) {
						throw new ANTLRException("')' expected at " + pos + " in " + text);
					}
				}
				// Function names are stored upper-cased, so sum(1,2) and SUM(1,2) evaluate alike;
				// "f()" gives an empty argument list.
				return new FunctionCall(name.toUpperCase(), (Atom[]) args.toArray(new Atom[0]));
			}
			// Only letters followed by digits, like "B3", are tried as cells, and "B3:D5" then
			// becomes a range; names like "my_var" or "abc" fall through.
			ColumnRow cr = name.matches("[A-Za-z]+\\d+") ? ColumnRow.valueOf(name) : null;
			if (cr != null) {
				ColumnRowLiteral from = new ColumnRowLiteral(cr);
				int mark = pos;
				if (eat(":")) {
					skip();
					int s2 = pos;
					while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
						pos++;
					}
					ColumnRow to = ColumnRow.valueOf(text.substring(s2, pos));
					if (to == null) {
						throw new ANTLRException("cell expected after ':' in " + text);
					}
					return new ColumnRowRange(from, new ColumnRowLiteral(to));
				}
				// Without a colon the cursor goes back to just after the cell name, undoing the
				// whitespace eaten by the lookahead.
				pos = mark;
				return from;
			}
			// true and false match in any case; any other name becomes a variable that is resolved
			// when evaluated.
			if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
				return new Literal(Boolean.valueOf(name));
			}
			return new Variable(name);
		}
		throw new ANTLRException("unexpected '" + c + "' at " + pos + " in " + text);
	}

	/**
	 * Constant operand; it evaluates to the stored value without using the calculator.
	 */
	private static final class Literal extends Atom {
		private final Object value;

		Literal(Object value) {
			this.value = value;
		}

		public Object eval(Calculator calculator) {
			return value;
		}
	}

	private static final class Variable extends Atom {
		private final String name;

		Variable(String name) {
			this.name = name;
		}

		public Object eval(Calculator calculator) throws UtilEvalError {
			return calculator.resolveVariable(name);
		}
	}

	/**
	 * Operator node; op is one of the operator strings produced by the grammar above.
	 */
	private static final class Binary extends Atom {
		private final String op;
		private final Atom left, right;

		Binary(String op, Atom left, Atom right) {
			this.op = op;
			this.left = left;
			this.right = right;
		}

		protected Atom[] getChildren() {
			return new Atom[] {left, right};
		}

		public Object eval(Calculator calculator) throws UtilEvalError {
			// Both sides are evaluated, left first, before the operator is looked at.
			Object a = Calculator.unwrap(left.eval(calculator));
			Object b = Calculator.unwrap(right.eval(calculator));
			// Concatenation turns null into an empty string, so with A1 empty, A1&"x" gives "x".
			if (op.equals("&")) {
				return (a == null ? "" : String.valueOf(a)) + (b == null ? "" : String.valueOf(b));
			}
			Double x = Calculator.toNumber(a), y = Calculator.toNumber(b);
			// '+' switches to concatenation when a side is a String that Calculator.toNumber
			// cannot convert: "a"+1 gives "a1".
			if (op.equals("+") && (x == null || y == null) && (a instanceof String || b instanceof String)) {
				return (a == null ? "" : String.valueOf(a)) + (b == null ? "" : String.valueOf(b));
			}
			if ("+-*/".indexOf(op) >= 0) {
				// For arithmetic, a side whose toNumber is null counts as 0, so such a value times
				// 2 gives 0.
				double p = x == null ? 0 : x.doubleValue(), q = y == null ? 0 : y.doubleValue();
				if (op.equals("/") && q == 0) {
					throw new UtilEvalError("division by zero");
				}
				double r = op.equals("+") ? p + q : op.equals("-") ? p - q : op.equals("*") ? p * q : p / q;
				return Calculator.toResultNumber(r);
			}
			int cmp;
			if (x != null && y != null) {
				cmp = Double.compare(x.doubleValue(), y.doubleValue());
			} else {
				// Unless both sides are numbers, the comparison falls back to the string order of
				// their text, so "abc"<"abd" is true; String.valueOf turns null into "null".
				cmp = String.valueOf(a).compareTo(String.valueOf(b));
			}
			boolean r = op.equals("=") || op.equals("==") ? cmp == 0
					: op.equals("<>") || op.equals("!=") ? cmp != 0
					: op.equals("<") ? cmp < 0 : op.equals(">") ? cmp > 0
					: op.equals("<=") ? cmp <= 0 : cmp >= 0;
			return Boolean.valueOf(r);
		}
	}

	private static final class FunctionCall extends Atom {
		private final String name;
		private final Atom[] args;

		FunctionCall(String name, Atom[] args) {
			this.name = name;
			this.args = args;
		}

		protected Atom[] getChildren() {
			return args;
		}

		/**
		 * IF evaluates only the branch it picks; every other function evaluates all of its
		 * arguments first.
		 */
		public Object eval(Calculator calculator) throws UtilEvalError {
			if (name.equals("IF")) {
				if (args.length < 2) {
					throw new UtilEvalError("IF needs a condition and a value");
				}
				Object c = Calculator.unwrap(args[0].eval(calculator));
				// A Boolean is taken as is; anything else is true only when it converts to a
				// non-zero number, so a text condition is false.
				boolean t = c instanceof Boolean ? ((Boolean) c).booleanValue() : Calculator.toNumber(c) != null && Calculator.toNumber(c).doubleValue() != 0;
				// Without a third argument, a false condition yields FALSE.
				return t ? Calculator.unwrap(args[1].eval(calculator)) : args.length > 2 ? Calculator.unwrap(args[2].eval(calculator)) : Boolean.FALSE;
			}
			List values = new ArrayList();
			for (int i = 0; i < args.length; i++) {
				// flatten collects each argument's values into one list, so ranges and single
				// values can be mixed, as in SUM(A1:A3, 5).
				Calculator.flatten(args[i].eval(calculator), values);
			}
			double sum = 0, max = -Double.MAX_VALUE, min = Double.MAX_VALUE;
			int count = 0;
			for (int i = 0; i < values.size(); i++) {
				Double d = Calculator.toNumber(values.get(i));
				if (d != null) {
					sum += d.doubleValue();
					max = Math.max(max, d.doubleValue());
					min = Math.min(min, d.doubleValue());
					count++;
				}
			}
			if (name.equals("SUM")) {
				return Calculator.toResultNumber(sum);
			} else if (name.equals("COUNT")) {
				// COUNT counts every flattened value, numeric or not, while AVERAGE, MAX and MIN
				// use only the numeric ones and return 0 when there are none.
				return Integer.valueOf(values.size());
			} else if (name.equals("AVERAGE")) {
				return count == 0 ? (Object) Integer.valueOf(0) : Calculator.toResultNumber(sum / count);
			} else if (name.equals("MAX")) {
				return count == 0 ? (Object) Integer.valueOf(0) : Calculator.toResultNumber(max);
			} else if (name.equals("MIN")) {
				return count == 0 ? (Object) Integer.valueOf(0) : Calculator.toResultNumber(min);
			} else if (name.equals("ROUND")) {
				Double v = values.isEmpty() ? null : Calculator.toNumber(values.get(0));
				// ROUND takes the first flattened value and, when present and numeric, the second
				// as the digit count, defaulting to 0: ROUND(3.14159, 2) gives 3.14.
				int digits = values.size() > 1 && Calculator.toNumber(values.get(1)) != null ? Calculator.toNumber(values.get(1)).intValue() : 0;
				return v == null ? null : Calculator.toResultNumber(new java.math.BigDecimal(v.doubleValue()).setScale(digits, java.math.RoundingMode.HALF_UP).doubleValue());
			}
			// An unknown name fails only after its arguments have been evaluated.
			throw new UtilEvalError("unknown function: " + name);
		}
	}
}
