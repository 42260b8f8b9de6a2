/*
 * Tests for Computer that load a short program from text lines or a file, run it to the end and
 * compare the whole output text, ending with the terminator line. The helpers end, load and run
 * are shared by every test. Each test covers one group of instructions, such as arithmetic,
 * branches, memory, calls, print, pop and end. Later tests also cover reading standard input,
 * reloading a program and tracing.
 */
package jalreVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

// Runs programs through Computer as MainFrame does: load, step to the end, read the output area.
public class ComputerTest {

	/**
	 * Builds the line Computer appends when a program ends, for example end(0) gives the text
	 * ending in status code 0.
	 */
	static String end(int status) {
		return "\nProgram Terminated with status code " + status + "\n";
	}

	/**
	 * Joins the lines with newlines, so each array element is one instruction or label.
	 */
	static Computer load(String... lines) {
		Computer cpu = new Computer();
		cpu.loadStream(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
		return cpu;
	}

	static String run(String... lines) {
		Computer cpu = load(lines);
		cpu.runToEnd();
		return cpu.getOutput().getText();
	}

	@Test
	public void arithmeticAndComparisonsTakeTheTopAsRightOperand() {
		StringBuilder program = new StringBuilder();
		// Each operation computes 7 op 2, so sub gives 5 and div gives 3. Comparisons give 1 when
		// true, so eq gives 0 and gt gives 1.
		for (String op : new String[] { "add", "sub", "mul", "div", "rem", "eq", "ne", "le", "ge", "lt", "gt" }) {
			program.append("push 7\npush 2\n" + op + "\nprint\nprint \" \"\n");
		}
		assertEquals("9 5 14 3 1 0 1 0 1 0 1 " + end(0), run(program + "end 0"));
	}

	@Test
	public void branchesTakeLabelsAndPoppedTargets() {
		// Any "x" in the output means a wrong branch was taken. brz branches on a popped zero and
		// brt on a nonzero value. Without a label, the target is taken from the top of the stack,
		// pushed after the condition.
		assertEquals("abc" + end(0), run(
			"push 0", "brz zero", "print \"x\"",
			"zero", "print \"a\"", "push 1", "brz never", "push 1", "brt one", "print \"x\"",
			"one", "print \"b\"", "push 0", "brt never", "push 1", "push two", "brt", "print \"x\"",
			"two", "print \"c\"", "push last", "jump",
			"never", "print \"x\"",
			"last", "jump done", "print \"x\"",
			"done", "end 0"));
	}

	@Test
	public void loadSaveAndStoreWithAndWithoutBase() {
		// The four push 0 steps reserve slots 0 to 3. A base of 1 adds one to the address, so
		// store 1 at address 1 writes slot 2 (read back as 33). save leaves its value on the
		// stack, as the 22 printed first shows.
		assertEquals("2211334422" + end(0), run(
			"push 0", "push 0", "push 0", "push 0",
			"push 11", "push 0", "store",
			"push 22", "push 1", "save", "print",
			"push 33", "push 1", "store 1",
			"push 44", "push 2", "save 1", "pop",
			"push 0", "load", "print",
			"push 1", "load 1", "print",
			"push 3", "load", "print",
			"push 1", "load", "print",
			"end 0"));
	}

	@Test
	public void callsReturnAndRecurse() {
		// The factorial of 5 gives 120. The call to the popped target drop passes two arguments, 9
		// and 8, and ret removes them, so print shows the 7 beneath.
		assertEquals("120r7" + end(0), run(
			"push 5", "push 1", "call fact", "print",
			"push 7", "push 9", "push 8", "push 2", "push drop", "call", "print", "end 0",
			"drop", "print \"r\"", "ret",
			"fact", "push sp", "load", "push 1", "le", "brz recurse", "retv 1",
			"recurse", "push sp", "load", "push sp", "load", "push 1", "sub", "push 1", "call fact", "mul", "retv"));
	}

	@Test
	public void printFormsAndQuotedTextWithEscapes() {
		// Quoted text turns \t, \n, \" and \' into their characters. Unquoted text keeps its inner
		// double space.
		assertEquals("534410 a\tb\n\"q\" 's' x  y" + end(0), run(
			"print 5", "push 3", "print", "print pc", "print register", "push 8", "print top", "print sp",
			"print \" a\\tb\\n\\\"q\\\" \\'s\\' \"", "print x  y", "end 0"));
	}

	@Test
	public void popForms() {
		// pop pc sets the program counter to 14, the index of push 9, which skips print "x".
		assertEquals("52641" + end(0), run(
			"push 4", "push 5", "pop", "push", "print",
			"push 6", "push 7", "push 8", "pop 2", "print register", "print",
			"push 14", "pop pc", "print \"x\"",
			"push 9", "push 1", "pop top", "print",
			"push 1", "pop sp", "print sp", "end 0"));
	}

	@Test
	public void endStatusComesFromOperandTopOrEmptyFrame() {
		// The status comes from the operand if there is one, else from the top of the stack, else
		// -666 for an empty frame.
		assertEquals(end(3), run("push 42", "end 3"));
		assertEquals(end(42), run("push 42", "end"));
		assertEquals(end(-666), run("end"));
	}

	@Test
	public void euclidSampleReadsTwoIntegersAndPrintsTheirGcd() throws Exception {
		// Reflection switches input to System.in, so the sample reads 48 and 18. The finally block
		// resets the flag and the stream for the other tests.
		Field standardInput = Computer.class.getDeclaredField("USE_STANDARD_INPUT_DEVICE");
		standardInput.setAccessible(true);
		InputStream in = System.in;
		try {
			standardInput.set(null, true);
			System.setIn(new ByteArrayInputStream("48 18".getBytes()));
			Computer cpu = new Computer();
			cpu.loadStream(getClass().getResourceAsStream("/euclid.vsm"));
			cpu.runToEnd();
			assertEquals("Euclid's algorithm\nEnter two integers\n"
				+ "The greatest common divisor is 6\n" + end(0), cpu.getOutput().getText());
		} finally {
			standardInput.set(null, false);
			System.setIn(in);
		}
	}

	@Test
	public void aSecondLoadReplacesTheProgramAndItsLabels() throws Exception {
		// The label over is at index 4 in the second file, so only its label table can skip both
		// "x" prints.
		Computer cpu = load("jump over", "print \"x\"", "over", "end 1");
		File second = Files.createTempFile("second", ".vsm").toFile();
		second.deleteOnExit();
		Files.write(second.toPath(), "print \"B\"\njump over\nprint \"x\"\nprint \"x\"\nover\nend 2\n".getBytes());
		cpu.loadFile(second);
		cpu.runToEnd();
		assertEquals("B" + end(2), cpu.getOutput().getText());
		// A file that can't be opened leaves the program loaded and restarts it.
		cpu.loadFile(new File(second.getPath() + ".missing"));
		cpu.runToEnd();
		assertEquals("B" + end(2), cpu.getOutput().getText());
		// An empty file gives an empty program, which its first step ends.
		Files.write(second.toPath(), new byte[0]);
		cpu.loadFile(second);
		cpu.runToEnd();
		assertEquals("", cpu.getOutput().getText());
	}

	@Test
	public void traceLeavesTheResultAsItIs() {
		// pop followed by push restores 7, so plain and traced runs print the same.
		String[] program = { "push 5", "push 7", "pop", "push", "print", "end 0" };
		assertEquals("7" + end(0), run(program));
		Computer traced = load(program);
		PrintStream out = System.out;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(trace));
			traced.run(true);
			assertEquals("7" + end(0), traced.getOutput().getText());
		} finally {
			System.setOut(out);
			traced.run(false);
		}
		// After the pop of 7, the trace shows the frame holding 5 at pc 2.
		assertTrue(trace.toString(), trace.toString().contains("stack frame:  5\npc: 2"));
	}
}
