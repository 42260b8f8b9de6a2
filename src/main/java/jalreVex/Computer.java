package jalreVex;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

// executes the stack machine instructions in the source program
// instructions are loaded into the code store from a text file
//

/* syntax of instructions
 * keywords are case significant
load (pushes a value read from memory)
	load   -meaning TOS=mem[TOS]
	load pointer   -meaning TOS=mem[pointer+TOS]
save   -meaning mem[TOS]=TOS-1
	pops the address only, the value stays on the stack
save pointer   -mem[pointer+TOS]=TOS-1
store (uses top two items on stack to set value mem[TOS]=TOS-1
	store   -meaning mem[TOS]=TOS-1
	store   pointer-meaning mem[pointer+TOS]=TOS-1
push (places constant on stack)
	push sp - push current sp onto stack
	push  6  -meaning push 6 onto stack
	push  -meaning push register onto stack
pop  removes top item
	pop  -meaning pop and place in register
	pop  3  -meaning drop 3 items
	pop  sp  -meaning pop and place in sp
	pop  top - meaning pop and place in top
	pop  pc  - meaning pop and place in pc
add   adds top two etc etc
brz  branches if top stack position is zero
	brz 3 --meaning branch to location 3
	brz     branch to top stack location
brt  like brz but branches if top stack position is not zero
jump  unconditional branch like brz
print top stack
	print  top of stack is popped and printed
	print 5  -- print a constant
	print sp  -- like print sp in GDB
	print pc  -- like print pc in GDB
	print top  -- like print top in GDB
	print register   -- like print register in GDB
	print "pdq\n" - print a string and new line
read  push next integer from input onto top of stack
	read
dup   duplicate top stack
call <location>   -- pops the number of parms, saves pc and sp, jumps to location
	call 6   -- parms count on top of stack, subroutine at location 6
call   -- location is popped first, then the number of parms
ret
retv
eq
ne
le
lt
ge
gt
end status code is optional
   end statusword  -- like an exit code .. usually zero
	 end or end 12  
	 if just plain end then top of stack is the exit code
	    (-666 if the current frame is empty)
label   ... the first word of every line is a label for that line
jump getout
...
...
getout
print "oops"
	 */

public class Computer  {
	
	// toggle debug output
	private static boolean DEBUG = false;

	// toggle output device
	private static boolean USE_STANDARD_OUTPUT_DEVICE = false;

	// toggle input device
	private static boolean USE_STANDARD_INPUT_DEVICE = false;
	
	// array of instructions
	Vector<String> sourceProgram;

	// hashtable of labelstrings
	// Integer value = addressLabel.get(String key)
	private Hashtable<String, Integer> addressLabel;

	// memory
	int[] mem;

	// indexes and registers and instruction
	int     pc,   // program counter  index of next instruction in sourceProgram
			sp,   // stack pointer index of first address of current frame
			top,  // max value of stack  is off end of stack
			register,
	        fp;     // frame pointer index of saved sp, return pc is above it
    String instruction;

	private InputDevice inputDevice;
	private OutputDevice outputDevice;
	
	//===========================================================
	
	public Computer() {
		sourceProgram = new Vector<String>();
		addressLabel = new Hashtable<String, Integer>();
		mem = new int[4096];  // size of memory  
		
		inputDevice = new InputDevice();
		outputDevice = new OutputDevice();
	}
	//===========================================================
	public JTextArea getOutput() {
		return outputDevice.out;
	}
	//===========================================================
	public void loadFile(File f) {
		try {
			if (f == null) {
			    // On cancel the dialog gives no file and nothing is loaded.
			    f = openFileDialog(); 
			    if (f == null) return;
			}
			Scanner ins = new Scanner(f);  // continue from exceptions
			// Once the file is open it replaces the program and its labels.
			sourceProgram.clear();
			addressLabel.clear();
			while (ins.hasNextLine()) {
				String line = ins.nextLine();
				Scanner search = new Scanner(line);
				if (search.hasNext()) {
					// The first word of every non-blank line, keywords included, becomes a label
					// for that line's index. Blank lines are still stored, so indices match file
					// lines.
					String label = search.next();
					addLabel(label, sourceProgram.size());
				}
				sourceProgram.add(line);
			}
			ins.close();
		} catch (FileNotFoundException e) { e.printStackTrace(); }
		
		// startup runs even after FileNotFoundException, restarting the current program.
		startup();
	}
	//===========================================================
	public void loadStream(InputStream f) {
		Scanner ins = new Scanner(f);
		sourceProgram.clear();
		addressLabel.clear();
		while (ins.hasNextLine()) {
			String line = ins.nextLine();
			Scanner search = new Scanner(line);
			if (search.hasNext()) {
				String label = search.next();
				addLabel(label, sourceProgram.size());	
			}
			sourceProgram.add(line);
		}
		
		startup();
	}
	//===========================================================
	
	public void run() {
		runToEnd();
	}
	//===========================================================

	public void runToEnd() {
		while ( step() ) ;
	}		

	//===========================================================
	public void startup() {
		outputDevice.out.setText("");
		pc = 0;
		// fp starts past the end so the first saved word lands in the last cell.
		fp = mem.length;  
	    top = sp = 0;
	    // pc is incremented on every fetch, so it holds the index of the next line and the line
	    // being run is pc-1. An empty program has no line, so its instruction is null and the
	    // first step ends it.
	    instruction = sourceProgram.isEmpty() ? null : sourceProgram.get(pc++);
	    debug(instruction);
	}
	//===========================================================
	
	public boolean step() {
		// A line whose first word is end, or a null line, is executed and then stops the loop. A
		// program must reach such a line before its last stored line.
		if (!isEnd(instruction)) {
			run(instruction);
			instruction = sourceProgram.get(pc++);
			debug(instruction);
			return true;
		}else {
			run(instruction); // do end
			return false;
		}
	}
	//===========================================================

	public void run( boolean debug ) {
		// DEBUG is static and also turns on console echo of output.
		DEBUG = debug;
		run();
	}
	//===========================================================

	public void drawMem(Graphics g, int width, int height) { 
		int y = height;
		int index = mem.length;
		g.setColor(Color.ORANGE);
		while ( index-- > fp) {
			y -= 30; 
			// Prefixing twelve spaces and keeping the last twelve characters right-aligns the
			// value. Any int is at most eleven characters, so it always fits.
			String text = "            "+mem[index];			
			text = (" [ " + text.substring(text.length()-12) + " ]");
			g.drawString(index + text,width/2, y);
			if (index == fp) {
				y -= 30; g.drawString("return addresses below",width/2, y);
			    y -= 30; g.drawString("frame pointers and",width/2, y);
				y -= 30; g.drawString("...free space above",width/2, y);
			}
		}
		
		index = 0;
        y = 30 ;	        
        // mem[mem.length-4] holds the sp saved by the second nested call, which is where the first
        // callee's frame starts. It only exists once fp has moved down four words. Cells below it
        // are green, cells between it and sp are red, and cells from sp up are yellow. With fewer
        // than two calls active sp ends the green area, so with no call nothing is green.
        int endGlobal = (fp <= mem.length-4) ? mem[mem.length-4] : sp;
        while (index < top) {
			y += 30; 
		    String text = "            "+mem[index];			
			text = (". [ " + text.substring(text.length()-12) + " ]");
			if (index < endGlobal) { g.setColor(Color.GREEN); }
		    else if (index < sp ) { g.setColor(Color.RED); }
			else { g.setColor(Color.YELLOW); }
			if (index == sp) {
				g.drawString("(SP)"+index+text, 15,y);
			}else {
				g.drawString("    "+index+text, 15, y);
			}
            index++;
        }
	}

	//===========================================================
	
	public void drawSource(Graphics g, int width, int height) {
		int noLines = height/30;
		int topLine = pc - noLines/2;
		if (topLine < 0) { topLine = 0; }
		int botLine = topLine + noLines;
		if (botLine > sourceProgram.size() ) { botLine = sourceProgram.size(); }
			
		g.setColor(Color.GREEN);
		int drawLine = 0;
		for (int sLine = topLine; sLine < botLine; sLine++) {
		       drawLine++;
		       int y = drawLine*30;
		       String linenostr = "        "+sLine+".    ";
		       linenostr = linenostr.substring(linenostr.length()-10);
		       String text = (sourceProgram.get(sLine));
		       text = text.replace("\t", "        ");
             // pc-1 is the instruction already fetched that the next step will execute.
             if (sLine == pc-1) {
            	 g.setColor(Color.YELLOW);
            	 g.drawString("(PC)"+linenostr+text, 30, y);
            	 g.setColor(Color.GREEN);
             }else {
       	         g.drawString("    "+linenostr+text, 30, y);
            } 
		}
	}

	//===========================================================

	private void debug(String instruction) {
		if (!DEBUG) return;
		if (top > sp) {
			System.out.print("\tstack frame: ");
		}else {
			System.out.print("\tempty frame: ");
		}
		int stack = top;
		while (stack-- > sp) {
			System.out.print(" "+mem[stack]);
		}
		System.out.print("\npc: "+pc);
		// peek() copies the top into register, so register is put back after it.
		int held = register;
		System.out.print("\tpeek(): "+peek());
		register = held;
		System.out.print("\tsp: "+sp);
		System.out.print("\ttop: "+top);
		System.out.print("\tregister: "+register);
		System.out.print("\t"+instruction);
	}
	//===========================================================
	private void run(String instruction ) {
		if (instruction == null) return;
		Scanner commandLine = new Scanner(instruction.trim());
		String commandkeyword = commandLine.hasNext() ? commandLine.next() : null;
		if (commandkeyword == null) return;

		// pop and print parse their own operands because there sp, top, pc and text are
		// destinations or output rather than values.
		if (commandkeyword.equals("pop")) { pop(commandLine);return; }
		else if (commandkeyword.equals("print")) { print(commandLine);return; }
		
		Integer parameter = getParameter(commandLine);
		if (commandkeyword.equals("call")) { call(parameter); }
		else if (commandkeyword.equals("ret")) { ret(parameter); }
		else if (commandkeyword.equals("retv")) { retv(parameter); }
		else if (commandkeyword.equals("push")) { push(parameter); }
		else if (commandkeyword.equals("dup")) { dup(parameter); }
		else if (commandkeyword.equals("load")) { load(parameter); }
		else if (commandkeyword.equals("save")) { save(parameter); }
		else if (commandkeyword.equals("store")) { store(parameter); }
		else if (commandkeyword.equals("add")) { add(parameter); }
		else if (commandkeyword.equals("sub")) { sub(parameter); }
		else if (commandkeyword.equals("mul")) { mul(parameter); }
		else if (commandkeyword.equals("div")) { div(parameter); }
		else if (commandkeyword.equals("rem")) { rem(parameter); }
		else if (commandkeyword.equals("eq")) { eq(parameter); }
		else if (commandkeyword.equals("ne")) { ne(parameter); }
		else if (commandkeyword.equals("le")) { le(parameter); }
		else if (commandkeyword.equals("ge")) { ge(parameter); }
		else if (commandkeyword.equals("lt")) { lt(parameter); }
		else if (commandkeyword.equals("gt")) { gt(parameter); }
		else if (commandkeyword.equals("brt")) { brt(parameter); }
		else if (commandkeyword.equals("brz")) { brz(parameter); }
		else if (commandkeyword.equals("jump")) { jump(parameter); }
		else if (commandkeyword.equals("read")) { read(parameter); }
		else if (commandkeyword.equals("end")) { end(parameter); } 
		else { label(commandkeyword); }
	}
	//===========================================================
	private int peek() {
      // An empty frame yields -666 without touching register. That is what dup and a bare end see.
      // Otherwise the top value is also copied into register.
      if (top <= sp) return -666;
      return register = mem[top-1];
	}
	//===========================================================
	private int pop() {
		// Every pop and push also leaves the value in register, which a bare push or print
		// register later uses.
		return register = mem[--top];
	}
	//===========================================================
	private void push(int value) {
		mem[top++] = value;
		register = value;
	}
	//===========================================================
	private Integer getParameter(Scanner parmLine ) {
		// An integer literal is checked first. sp, top, pc and register in any case give current
		// values, pc being the next line. Any other word is looked up as a label, and an unknown
		// one gives null, so the instruction behaves as if it had no operand.
		if (parmLine.hasNextInt())return parmLine.nextInt();
		if (!parmLine.hasNext()) return null;
		String parameter = parmLine.next().toLowerCase();
		if (parameter.equals("sp")) {return sp; }
		if (parameter.equals("top")){return top; }
		if (parameter.equals("pc")) {return pc; }
		if (parameter.equals("register")){return register; }
		return (address(parameter));		
	}
	//===========================================================
	private boolean isEnd(String instruction) {
		if (instruction == null) return true;
		Scanner commandLine = new Scanner(instruction);
		String command = commandLine.hasNext() ? commandLine.next() : null;
		if (command != null && command.equals("end")) return true;
		return false;
	}
	//===========================================================
	private void end( Integer parameter ) {
		outputDevice.print("\nProgram Terminated with status code ");
		if (parameter == null) outputDevice.print(peek());
		else outputDevice.print(parameter.intValue());
		outputDevice.print("\n");
	}
	//===========================================================
	private void push( Integer parameter ) {
		if (parameter == null) push(register);
		else push(parameter.intValue());
	}
	//===========================================================
	private void pop(Scanner parmLine ) {
		// pop n drops n items without reading them and leaves n in register.
		if (parmLine.hasNextInt()) { 
			register = parmLine.nextInt(); 
			top -= register; 
			return; 
		}
		// For sp, top or pc the item is popped first and then assigned. Any other word leaves the
		// popped value only in register.
		pop();
		if (!parmLine.hasNext()) return;
		String parameter = parmLine.next().toLowerCase();
		if (parameter.equals("sp")) {sp = register;  }
		else if (parameter.equals("top")) { top = register; }
		else if (parameter.equals("pc")) { pc = register; }
	}
	//===========================================================
	private void call(Integer parameters ) {
		if (parameters == null) {
			// With no operand the location must be on top and the parameter count beneath it.
			call(pop()); // pop location
		} else {
			call(parameters.intValue());
		}
	}
	//===========================================================
	private void call(int location) {
		// The parameter count must be on top of the stack. It is popped before sp is computed, so
		// it is not counted as an argument.
		int numParms = pop();
		// The control stack grows down from the end of mem while the data stack grows up from 0.
		// Each call adds two words: mem[fp] is the caller's sp and mem[fp+1] its return pc. That
		// pc already names the line after the call.
		mem[--fp] = pc; // save return address in frame
		mem[--fp] = sp;
		// The top numParms items become the first slots of the new frame, so a callee finds its
		// arguments at sp+0, sp+1 and so on. With top at 10 and a count of 2, sp becomes 8 and the
		// arguments sit in mem[8] and mem[9].
		sp = top - numParms;
		pc = location;
	}
	//===========================================================
	private void ret(Integer parameters ) {
		// Dropping top to sp discards the callee's locals and its arguments. sp and then pc are
		// restored in the reverse of the order call saved them. The operand is ignored.
		top = sp;
		sp = mem[fp++];
		pc = mem[fp++];
	}
	//===========================================================
	private void retv(Integer parameters ) {
		if (parameters == null) {
			pop();
		}else {
			register = parameters; 
		}
		// The whole frame, arguments included, is dropped and the value pushed in its place, so
		// the caller finds the result where its first argument was. Arguments at 8 and 9 leave the
		// result in mem[8] with top at 9.
		top = sp;
		push(register); 
		sp = mem[fp++];
		pc = mem[fp++];
	}
	//===========================================================
	private void dup(Integer parameter ) {
		push(peek());
	}
	//===========================================================
	private void load(Integer parameter ) {
		if (parameter == null) {
			push(mem[pop()]);		
		} else {
			push(mem[parameter.intValue()+pop()]);		
		}
	}
	//===========================================================
	private void save(Integer parameter ) {
		// the saved value stays on the stack
		int frame = (parameter == null) ? 0 : parameter.intValue();
		// The address offset must be on top with the value beneath it; the operand, if any, is
		// added as a base. Stack 7, 20 with save 100 writes 7 to mem[120] and leaves 7 on the
		// stack.
		int offset = pop();
		mem[frame + offset] = peek();
	}
	//===========================================================
	private void store(Integer parameter ) {
		int frame = (parameter == null) ? 0 : parameter.intValue();
		int offset = pop();
		// Unlike save, the value is popped as well.
		mem[frame + offset] = pop();
	}
	//===========================================================
	enum OPCODE { OPADD,OPSUB,OPMUL,OPDIV,OPREM,OPEQ,OPNE,OPLE,OPGE,OPLT,OPGT }
	private void binop(OPCODE opcode) {
		// right is the top item, so push 7, push 2, sub leaves 5. Division truncates toward zero,
		// division or remainder by zero throws ArithmeticException, and overflow wraps.
		int right = pop();
		int left = pop();
		switch (opcode) {
		case OPADD: push(left + right);return;
		case OPSUB: push(left - right);return;
		case OPMUL: push(left * right);return;
		case OPDIV: push(left / right);return;
		case OPREM: push(left % right);return;	
		case OPEQ: pushBool(left == right);return;
		case OPNE: pushBool(left != right);return;
		case OPLE: pushBool(left <= right);return;
		case OPGE: pushBool(left >= right);return;
		case OPLT: pushBool(left < right);return;
		case OPGT: pushBool(left > right);return;
		}
	}
	//===========================================================
	private void pushBool( boolean tf ) {
		// Comparisons push 1 for true and 0 for false, the values brt and brz test.
		push(tf ? 1 : 0);
	}
	//===========================================================
	private void add(Integer parameter ) {
		binop(OPCODE.OPADD);
	}
	//===========================================================
	private void sub(Integer parameter ) {
		binop(OPCODE.OPSUB);
	}
	//===========================================================
	private void mul(Integer parameter ) {
		binop(OPCODE.OPMUL);
	}
	//===========================================================
	private void div(Integer parameter ) {
		binop(OPCODE.OPDIV);
	}
	//===========================================================
	private void rem(Integer parameter ) {
		binop(OPCODE.OPREM);
	}
	//===========================================================
	private void eq(Integer parameter ) {
		binop(OPCODE.OPEQ);
	}
	//===========================================================
	private void ne(Integer parameter ) {
		binop(OPCODE.OPNE);
	}
	//===========================================================
	private void le(Integer parameter ) {
		binop(OPCODE.OPLE);
	}
	//===========================================================
	private void ge(Integer parameter ) {
		binop(OPCODE.OPGE);
	}
	//===========================================================
	private void lt(Integer parameter ) {
		binop(OPCODE.OPLT);
	}
	//===========================================================
	private void gt(Integer parameter ) {
		binop(OPCODE.OPGT);
	}
	//===========================================================
	private void brt(Integer parameter ) {
      // Without an operand the target is popped first and the condition beneath it. The condition
      // is always popped, taken or not.
      if (parameter == null) { parameter = pop(); }
	  if (pop() == 0) return;
	  pc = parameter;	 
	}
	//===========================================================
	private void brz(Integer parameter ) {
	  if (parameter == null) { parameter = pop(); }
	  if (pop() == 0) {
		pc = parameter;
	  }
	}
	//===========================================================
	private void jump( Integer parameter ) {
		  if (parameter == null) { parameter = pop(); }
		  pc = parameter;
	}
	//===========================================================
	private void print( Scanner parmLine ) {
		// A literal is also left in register.
		if (parmLine.hasNextInt()) { 
			register = parmLine.nextInt(); 
			outputDevice.print(register); 
			return; 
		}
		if (!parmLine.hasNext()) { 
			pop();
			outputDevice.print(register);
			return;
		}
		// The rest of the line is re-scanned so quoted text keeps its spacing. If its first word
		// is sp, top, pc or register in any case, it is printed as that value, not as text.
		String line = parmLine.nextLine();
		parmLine = new Scanner(line);
		String parameter = parmLine.next().toLowerCase();
		if (parameter.equals("sp")) { register = sp; outputDevice.print(register); return; }
		if (parameter.equals("top")){ register = top; outputDevice.print(register); return; }
		if (parameter.equals("pc")) { register = pc; outputDevice.print(register); return; }
		if (parameter.equals("register")){ outputDevice.print(register); return; }
		printText(line.trim());
	}
	//===========================================================
	private void printText( String text ) {
		// Quotes are stripped only when present at both ends. Only the listed escapes are
		// translated.
		if (text.startsWith("\"") && text.endsWith("\"")) {
			text = text.substring(1, text.length()-1);
		} 
		text = text.replace("\\n", "\n"); // newline
		text = text.replace("\\t", "\t"); // tab
		text = text.replace("\\f", "\f"); // new page
		text = text.replace("\\\"", "\""); // "
		text = text.replace("\\'", "'"); // '
		outputDevice.print(text);
	}
	//===========================================================
	private void read( Integer parameter ) {
			push(inputDevice.nextInt());
	}
	//===========================================================
	private Integer address(String label) {
		return addressLabel.get(label.toLowerCase());
	}
	//===========================================================
	private void label(String label) {
		// Executing a label line only loads its own address into register, overwriting it. Further
		// words on the line are ignored.
		register = address(label);
	}
	//===========================================================
	private void addLabel( String label, int address) {
		// Keys are lowercased, so labels are case-insensitive. Only the first occurrence counts,
		// so a word starting several lines resolves to its earliest line.
		if (addressLabel.containsKey(label.toLowerCase())) return;
		addressLabel.put(label.toLowerCase(), address);
	}
	//===========================================================
	private static File openFileDialog() {
		JFrame owner = new JFrame();
		FileDialog fileDialog = new FileDialog(owner, 
			"Open...", FileDialog.LOAD);
		fileDialog.setFile("*.vsm");
		fileDialog.setDirectory(".\\");
		fileDialog.setLocation(200, 100);
		fileDialog.setVisible(true);
		owner.dispose();
		if (fileDialog.getFile() == null) return null;
		return new File(fileDialog.getDirectory(), fileDialog.getFile());
	}
	//===========================================================
    class InputDevice {
	  Scanner system;

	 int nextInt() {
	 	if (USE_STANDARD_INPUT_DEVICE) {
		   if (system==null) {
		   	   system = new Scanner(System.in);
		   }
	       // Scanner.nextInt throws InputMismatchException on a non-integer token.
	       return system.nextInt();
	 	}else {
	 		String str,prompt, title;
            int x;
            prompt = "Enter an integer : " ;
            title = "jalreVex.Computer";
            str = JOptionPane.showInputDialog(null, prompt, title, 
            JOptionPane.INFORMATION_MESSAGE);
            // Cancel or non-integer input prompts again, so a read cannot be skipped. Each
            // accepted value is echoed to the output.
            if (str!= null) {
               try {
               	 x = Integer.parseInt(str);
               	 outputDevice.print(x+"\n");
                 return x;
               } catch(Exception e) {  }
            }
            return tryAgain();
	    }
	 }
	 int tryAgain() {
        String str,prompt, title;
        int x;
        prompt = "Bad input. Try again. Enter an integer : " ;
        title = "jalreVex.Computer";
        str = JOptionPane.showInputDialog(null, prompt, title, 
               JOptionPane.INFORMATION_MESSAGE);
        if (str!= null) {
             try {
               	 x = Integer.parseInt(str);
               	 outputDevice.print(x+"\n");
                 return x;
             } catch(Exception e) {  }
        }
        // Every retry adds a nested call.
        return tryAgain();
	 }
    }
	//===========================================================
	class OutputDevice {
	  JTextArea out;

	  OutputDevice() {
		 out = new JTextArea();
		 out.setBackground(Color.BLACK);
		 out.setForeground(Color.GREEN);
	  }

	  void print( String s) {
		 out.append(s);
		 if (DEBUG || USE_STANDARD_OUTPUT_DEVICE) {
		   System.out.print(s);
		 }
	  }
	  void print(int i) {
		 out.append(""+i);
		 if (DEBUG || USE_STANDARD_OUTPUT_DEVICE) {
		   System.out.print(i);
		 }
	  }
	}
	//===========================================================
}
