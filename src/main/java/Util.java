import java.util.List;
import java.util.Random;

/**
 * Vector, matrix, sampling and ranking helpers shared by the models.
 */
public class Util {
	static Random rand = new Random();
	
	// a rows x cols matrix of Gaussian draws with the given mean and standard deviation
	public static double[][] normMatrix(int rows, int cols, double mean, double std) {
		double[][] matrix = new double[rows][cols];
		for(int i=0; i<rows; i++) {
			for(int j=0; j<cols; j++) {
				matrix[i][j] = mean + std*rand.nextGaussian();
			}
		}
		return matrix;
	}
	
	// the dot product of two vectors of the same length
	public static double times(double[] a, double[] b) {
		double sum = 0.0;
		for(int i=0; i<a.length; i++) {
			sum += a[i]*b[i];
		}
		return sum;
	}
	
	// a new vector holding the element-wise sum
	public static double[] add(double[] a, double[] b) {
		double[] sum = new double[a.length];
		for(int i=0; i<a.length; i++) {
			sum[i] = a[i]+b[i];
		}
		return sum;
	}
	
	public static int pickOneRandom(List<Integer> list) {
		return list.get(rand.nextInt(list.size()));
	}
	
	/**
	 * Binary relevance: an item at position pos in truth adds 1/log2(pos+2), and the sum is divided
	 * by the ideal value of min(|truth|, |list|) hits at the top.
	 */
	public static double ndcg(int[] list, List<Integer> truth) {
		double dcg = 0.0;
		for(int pos=0; pos<list.length; pos++) {
			if(truth.contains(list[pos])) {
				dcg += Math.log(2)/Math.log(pos+2);
			}
		}
		double idcg = 0.0;
		for(int pos=0; pos<Math.min(truth.size(), list.length); pos++) {
			idcg += Math.log(2)/Math.log(pos+2);
		}
		return dcg/idcg;
	}
	
	// rows of A against rows of B: result[u][i] = times(A[u], B[i])
	public static double[][] multiply(double[][] A, double[][] B) {
		double[][] result = new double[A.length][B.length];
		for(int u=0; u<A.length; u++) {
			for(int i=0; i<B.length; i++) {
				result[u][i] = times(A[u], B[i]);
			}
		}
		return result;
	}
}
