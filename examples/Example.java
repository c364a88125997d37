import fenlerex.ARCorrespond;
import fenlerex.ARRequest;
import fenlerex.ARResponse;

/**
 * Calls function 100 with two parameters and prints the answer. Run after the build as
 * java -cp target/classes examples/Example.java
 */
public class Example {
	public static void main(String[] args) {
		ARRequest request = new ARRequest();
		request.setFunctionNo(100);
		request.setParam("client_id", 1001);
		request.setParam("client_name", "张三");

		ARResponse response = ARCorrespond.post(request);
		System.out.println("error " + response.getErroNo() + ": " + response.getErrorMsg());
		// Each answer row is printed as its first two columns. With no rows, only the error line
		// above appears.
		while (response.next()) {
			System.out.println(response.getValue(0) + " = " + response.getValue(1));
		}
	}
}
