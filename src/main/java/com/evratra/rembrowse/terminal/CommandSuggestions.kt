/*
 * Offers inline completion for a partly typed terminal command and keeps a most-recent-first
 * command history. suggest looks in the caller's history before a fixed list of common commands.
 * remember returns a new history list, or null when nothing should change. The object keeps no
 * state of its own, so the caller must store that list and pass it back in on later calls.
 */
package com.evratra.rembrowse.terminal

object CommandSuggestions {
    /**
     * Fallback candidates, searched in order so earlier entries win. Many end with a space so that
     * accepting one leaves the cursor ready for an argument.
     */
    private val COMMON = listOf(
        "ls -la", "ls -lh", "ls", "cd ..", "cd ~", "cd -", "pwd", "clear", "exit",
        "cat /etc/os-release", "less", "tail -f /var/log/syslog", "tail -n 100", "head -n 20",
        "du -sh *", "du -sh .", "df -h", "free -h", "uptime", "whoami", "hostname -I",
        "history | tail -n 30", "find . -name ", "find . -type f -name ", "grep -rn ", "grep -i ",
        "which ", "mkdir -p ", "cp -r ", "mv ", "rm -rf ", "touch ", "chmod +x ", "chown -R ",
        "ln -s ", "nano ", "vim ", "watch -n 1 ", "sudo apt update",
        "sudo apt update && sudo apt upgrade -y", "sudo apt upgrade -y", "sudo apt install ",
        "sudo apt autoremove", "apt list --upgradable", "sudo reboot", "sudo shutdown -h now",
        "sudo -i", "sudo su", "sudo systemctl status ", "sudo systemctl restart ",
        "sudo systemctl start ", "sudo systemctl stop ", "sudo systemctl enable --now ",
        "sudo systemctl daemon-reload", "systemctl status ", "systemctl --user status ",
        "sudo journalctl -u ", "journalctl -f", "journalctl -xe", "sudo journalctl -fu ",
        "dmesg | tail", "htop", "top", "ps aux | grep ", "kill -9 ", "pkill ",
        "sudo ufw status", "sudo ufw allow ", "ip a", "ip route", "ss -tulpn",
        "sudo ss -tulpn", "ping -c 4 ", "curl -I ", "curl -sSL ", "wget ", "dig ",
        "nslookup ", "traceroute ", "tailscale status", "sudo tailscale up",
        "git status", "git pull", "git push", "git log --oneline -20", "git log --oneline --graph --all",
        "git diff", "git diff --staged", "git add -A", "git add .", "git commit -m \"",
        "git commit --amend", "git checkout ", "git checkout -b ", "git switch ",
        "git switch -c ", "git branch -a", "git fetch --all --prune", "git stash",
        "git stash pop", "git reset --hard", "git rebase -i HEAD~", "git clone ", "git remote -v",
        "docker ps", "docker ps -a", "docker compose up -d", "docker compose down",
        "docker compose pull", "docker compose logs -f", "docker compose ps",
        "docker compose restart", "docker logs -f ", "docker exec -it ", "docker images",
        "docker system prune -af", "docker stats", "docker pull ", "kubectl get pods",
        "kubectl get pods -A", "kubectl describe pod ", "kubectl logs -f ", "kubectl get svc",
        "kubectl apply -f ", "kubectl get nodes",
        "tmux attach", "tmux new -s ", "tmux ls", "screen -r",
        "scp ", "rsync -avz ", "ssh ", "ssh-keygen -t ed25519", "ssh-copy-id ",
        "tar -xzf ", "tar -czf ", "unzip ", "zip -r ", "python3 ", "python3 -m venv .venv",
        "source .venv/bin/activate", "pip install -r requirements.txt", "pip install ",
        "npm install", "npm run dev", "npm run build", "npm test", "npx ", "node ",
        "make", "make install", "cargo build", "cargo run", "go run .", "go build ./..."
    )

    /**
     * Returns the whole completed command, not just the missing suffix, or null when no candidate
     * extends the input.
     */
    fun suggest(typed: String, history: List<String>): String? {
        // The length cap keeps prefix scans short on pasted text.
        if (typed.isBlank() || typed.length > 300) return null
        // Only strictly longer entries count, so an exact match gives no suggestion. For example,
        // typed "git s" with history ["git status"] returns "git status", while typed "git status"
        // falls through to the common list.
        history.firstOrNull { it.length > typed.length && it.startsWith(typed) }?.let { return it }
        // Reached only when no history entry extends the input.
        return COMMON.firstOrNull { it.length > typed.length && it.startsWith(typed) }
    }

    /**
     * A null result means the caller keeps its existing history unchanged.
     */
    fun remember(command: String, history: List<String>): List<String>? {
        // A command that starts with a space is never recorded.
        if (command.isBlank() || command.startsWith(" ") || command.length > 300) return null
        // Any control character, such as a tab or an escape sequence, keeps the command out of
        // history.
        if (command.any { it.isISOControl() }) return null
        // Leading whitespace is already rejected, so trimming the end is enough to make duplicates
        // compare equal.
        val cleaned = command.trimEnd()
        // Moves the command to the front and drops any earlier equal entry, keeping 1000 entries
        // at most. For example, ["a","b"] plus "b " gives ["b","a"].
        return (listOf(cleaned) + history.filterNot { it == cleaned }).take(1000)
    }
}
