package store.comment.dialog;

/**
 * 草稿内容
 */
public class CommentDraft {
	/**
	 * 评分
	 */
	public int score;
	
	/**
	 * 标题草稿
	 */
	public String title;
	
	/**
	 * 内容草稿
	 */
	public String content;
	
	/**
	 * 关闭前是否已提交
	 */
	public boolean anonymous;
}
