import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The sample program of the README's start: prints its arguments and its notes.txt.
 */
public class Hello {

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i++) {
            System.out.println("arg: " + args[i]);
        }
        System.out.print(new String(Files.readAllBytes(Paths.get("notes.txt")), "UTF-8"));
    }
}
